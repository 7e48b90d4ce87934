/*
 * Downloads a zipped TV guide, stores it in app-private storage, parses it into per-channel
 * program lists and answers schedule queries against the clock from
 * UtilsManager.currentTimeMillis(). getInstance creates the one shared instance.
 * loadTVGuideFileFromServer starts a background task that fetches the archive, extracts it beside
 * the guide file and renames it into place. onPostExecute then reparses that file into
 * channelGuideList on the main thread. The lookups read that shared list and give false, null or
 * empty lists while it is unset; program start times arrive as strings of Unix seconds and are
 * turned into Dates before comparison.
 */
package com.calritec.uyaniktvlib;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TVGuideManager {
	
	/**
	 * Where a program stands against now: started and already followed by another, airing, or not
	 * yet started; headers always report NEXT.
	 */
	public enum ItemType {
	    PREVIOUS, CURRENT, NEXT
	}
	
	/**
	 * Ordinals double as adapter view types through getViewType: LIST_ITEM is 0 and HEADER_ITEM is
	 * 1.
	 */
	public enum RowType {
	    LIST_ITEM, HEADER_ITEM
	}
	
	/**
	 * One row of the guide list, either a day header or a program, able to build or refill its own
	 * row view.
	 */
	public interface GuideItem {
	    long getDuration();
	 
	    ItemType getItemType();
	    
	    RowType getRowType();
	    
	    int getViewType();
	    
	    View getView(LayoutInflater inflater, View convertView);
	 
	    boolean isEnabled();
	}
	
	/**
	 * Runs download and extraction off the main thread, then triggers a reparse; it yields no
	 * result value, so doInBackground always returns null.
	 */
	private class DownloadTVGuideXmlTask extends AsyncTask<String, Void, String> {
		
		private static final int BUFFER_SIZE =4096;

       @Override
       protected String doInBackground(String... strings) {
           Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
           // The stream is closed, and with it the connection released, on failure as well.
           try (ZipInputStream inputStream = new ZipInputStream(downloadTVGuide(strings[0]))) {
			// getNextEntry positions the stream at the next entry's data, or returns null once the
			// archive is exhausted, which ends the loop.
			ZipEntry entry = inputStream.getNextEntry();
			
			while (entry != null) {
				if (!entry.isDirectory()) {
					// Every non-directory entry is written to the same file name. Each write
					// replaces the file, so only the last entry in the archive is kept. The
					// entries go to a file beside the guide, which replaces the guide only once
					// the whole archive has been read, so a failure keeps the earlier guide.
					extractFile(inputStream, tvGuideFileName + ".part");
				}
	            inputStream.closeEntry();
	            entry = inputStream.getNextEntry();
	        }
			// Reached only when the whole archive was read without an exception; both paths
			// resolve in getFilesDir(), the directory where openFileOutput wrote the .part file.
			new File(mContext.getFilesDir(), tvGuideFileName + ".part").renameTo(new File(mContext.getFilesDir(), tvGuideFileName));
			
		} catch (Exception e) {
			Log.e("TVGuideManager:DownloadTVGuideXmlTask:doInBackground", e.toString());
		}
           return null;
       }

       @Override
       protected void onPostExecute(String result) {
           // Runs on the main thread whether or not the download succeeded, so it reloads
           // whichever guide file is on disk, the fresh one or the one kept from before.
           processTVGuideXML();
       }
       
       /**
        * Copies only the current entry: read returns -1 at the end of that entry, not of the
        * archive, so the zip stream stays open for the caller to advance. Closing the buffered
        * stream flushes it and closes the file. destFilePath must be a bare file name, since
        * openFileOutput writes into the app's files directory.
        */
       private void extractFile(ZipInputStream inputStream, String destFilePath) throws IOException {
			FileOutputStream fos = mContext.openFileOutput(destFilePath, Context.MODE_PRIVATE);
	        BufferedOutputStream bos = new BufferedOutputStream(fos);
	        byte[] bytesIn = new byte[BUFFER_SIZE];
	        int read = 0;
	        try {
	            while ((read = inputStream.read(bytesIn)) != -1) {
	                bos.write(bytesIn, 0, read);
	            }
	        } finally {
	            bos.close();
	        }
		}
   }
	
	/**
	 * Non-selectable day separator row; its item type and zero duration are fixed values, not
	 * derived from any program.
	 */
	public class GuideHeader implements GuideItem {
		private String name = "";
		
		public GuideHeader(String name) {
		    this.name = name;
		}
		
		public ItemType getItemType() {
		    return ItemType.NEXT;
		}
		
		public int getViewType() {
		    return RowType.HEADER_ITEM.ordinal();
		}
		
		public RowType getRowType() {
		    return RowType.HEADER_ITEM;
		}
		
		/**
		 * Inflates the header layout only when no recycled view is passed, then always rebinds the
		 * label, so a recycled header shows the right date.
		 */
		public View getView(LayoutInflater inflater, View convertView) {
		    if (convertView == null) {
		        convertView = inflater.inflate(R.layout.item_guide_header, null);
		    }
	
		    ((TextView) convertView.findViewById(R.id.separator)).setText(name);
		
		    return convertView;
		}
		
		public long getDuration() {
		    return 0;
		}
		
		public boolean isEnabled() {
		    return false;
		}
	}
	
	/**
	 * Program row holding the preformatted start time, the name, its position relative to now and
	 * the start instant in epoch milliseconds.
	 */
	public class ListGuideItem implements GuideItem {
		private final String strTime;
		private final String strName;
		private ItemType itemType;
		private long startTimeMillis;
		
		public ListGuideItem(String strTime, String strName, ItemType itemType, long startTimeMillis) {
			this.strTime = strTime;
			this.strName = strName;
			this.itemType = itemType;
			this.startTimeMillis = startTimeMillis;
		}
		
		public String getName() {
			return this.strName;
		}
		
		public String getTime() {
			return this.strTime;
		}
		
		public ItemType getItemType() {
		    return itemType;
		}
		
		/**
		 * Milliseconds elapsed since the program started, measured at call time; negative for a
		 * program not yet begun, e.g. a start five minutes ahead gives -300000.
		 */
		public long getDuration() {
			long duration = UtilsManager.currentTimeMillis() - this.startTimeMillis;
			return duration;
		}
		
		@Override
		public int getViewType() {
		    return RowType.LIST_ITEM.ordinal();
		}
		
		public RowType getRowType() {
		    return RowType.LIST_ITEM;
		}
		@Override
		public View getView(LayoutInflater inflater, View convertView) {
		    // A recycled view is reused as it is; otherwise the manager's isBox flag, fixed when
		    // the singleton is built, picks the layout.
		    View view = convertView;
		    if (view == null) {
		        if(isBox) {
		            view = inflater.inflate(R.layout.tvguide_list_row_box, null);
		        } else {
		            view = inflater.inflate(R.layout.item_guide_list, null);
		        }
		    }
		    TextView tvProgramTime = (TextView) view.findViewById(R.id.list_content_time);
			TextView tvProgramName = (TextView) view.findViewById(R.id.list_content_name);
			
			tvProgramTime.setText(strTime);
			tvProgramName.setText(strName);
			
			// Colours are set in every branch because a recycled view may still carry the colours
			// of a row of another type; the airing program's name colour depends on isBox.
			ItemType itemType = this.getItemType();
			if (itemType == ItemType.CURRENT) {
				if(isBox) {
					tvProgramName.setTextColor(Color.parseColor("#dae70b"));
				} else {
					tvProgramName.setTextColor(Color.parseColor("#04e142"));
				}
				tvProgramTime.setTextColor(Color.parseColor("#ffffff"));
			} else if (itemType == ItemType.NEXT) {
				tvProgramName.setTextColor(Color.parseColor("#cbcbcb"));
				tvProgramTime.setTextColor(Color.parseColor("#cbcbcb"));
			} else if (itemType == ItemType.PREVIOUS) {
				tvProgramName.setTextColor(Color.parseColor("#ffffff"));
				tvProgramTime.setTextColor(Color.parseColor("#ffffff"));
			}
			
		    return view;
		}
		
		/**
		 * Upcoming rows are not selectable; past and airing rows are.
		 */
		public boolean isEnabled() {
		    return getItemType() != ItemType.NEXT;
		}
	}
	
	/**
	 * Pairs a parsed program with the type worked out for it in getGuideItemsListForChannel,
	 * before it becomes a row.
	 */
	public class DetailedProgram {
	    TVGuideSAXParser.Program program;
	    ItemType itemType;

	    public DetailedProgram(TVGuideSAXParser.Program mProgram, ItemType type) {
	    	program = mProgram;
	        itemType = type;
	    }

		public TVGuideSAXParser.Program getProgram() {
			return program;
		}

		public void setProgram(TVGuideSAXParser.Program program) {
			this.program = program;
		}

		public ItemType getItemType() {
			return itemType;
		}

		public void setItemType(ItemType itemType) {
			this.itemType = itemType;
		}
	}

	/**
	 * Summary for one favourite channel as built by getDetailedChannelGuideList; the current
	 * program fields hold empty strings when no airing program is found.
	 */
	public class DetailedChannelGuideInfo {
		private String chImage = null;
		private String chTVGuide = null;
		private String chName = null;
		private String chAddress = null;

		private String currentProgramTime = null;
		private String currentProgramName = null;

		public DetailedChannelGuideInfo(String aChImage, String aChTVGuide, String aChName,
										String aChAddress, String aCurrentProgramTime, String aCurrentProgramName) {
			chImage = aChImage;
			chTVGuide = aChTVGuide;
			chName = aChName;
			chAddress = aChAddress;
			currentProgramTime = aCurrentProgramTime;
			currentProgramName = aCurrentProgramName;
		}

		public String getChannelImage() {
			return chImage;
		}
		
		public String getChannelTVGuide() {
			return chTVGuide;
		}

		public String getChannelName() {
			return chName;
		}

		public String getChannelAddress() {
			return chAddress;
		}

		public String getCurrentProgramTime() {
			return currentProgramTime;
		}

		public String getCurrentProgramName() {
			return currentProgramName;
		}
	}
	
	private static TVGuideManager _instance = null;
	private Context mContext = null;
	/**
	 * Parsed guide, replaced wholesale by processTVGuideXML; null until the first parse, and null
	 * again after a failed parse, since parseTVGuide then returns null.
	 */
	ArrayList<TVGuideSAXParser.ChannelGuide> channelGuideList = null;
	/**
	 * Guide file name inside getFilesDir(), read from a string resource; the download first writes
	 * the same name with a .part suffix.
	 */
	private String tvGuideFileName;
	private final String tvGuideUrl;
	private boolean isBox;
	
	/**
	 * Later calls return the existing instance and ignore their arguments, so the first caller's
	 * context, URL and isBox stay in force.
	 */
	public static TVGuideManager getInstance(Context context, String tvGuideUrl, boolean isBox) {
        if (_instance == null) {
            _instance = new TVGuideManager(context, tvGuideUrl, isBox);
        }
        return _instance;
    }
	
	private TVGuideManager(Context context, String tvGuideUrl, boolean isBox) {
		mContext = context;
		this.isBox = isBox;
		this.tvGuideUrl = tvGuideUrl;
		tvGuideFileName = context.getString(R.string.tvguide_file_name);
	}
	
	/**
	 * Returns at once; channelGuideList is refreshed later on the main thread, in onPostExecute.
	 */
	public void loadTVGuideFileFromServer() {
		new DownloadTVGuideXmlTask().execute(tvGuideUrl);
	}
	
	/**
	 * Does nothing while no guide file exists; otherwise parses synchronously on the calling
	 * thread, which is the main thread when reached from onPostExecute.
	 */
	public void processTVGuideXML() {
		File guideFile = new File(mContext.getFilesDir(), tvGuideFileName);
		if(guideFile.isFile()){
			try {
				BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(guideFile)); 
				TVGuideSAXParser tvGuideParser = new TVGuideSAXParser();
				channelGuideList = tvGuideParser.parseTVGuide(inputStream);
			} catch (Exception e) {
				Log.e("ChannelList:processChannelsXML", e.toString());
			}
		}
	}

	/**
	 * Sends a GET with a 15 s connect and 10 s read timeout and returns the response body for the
	 * caller to close; an HTTP error status makes getInputStream throw IOException.
	 */
	protected InputStream downloadTVGuide(String aURL) throws IOException {
	    URL url = new URL(aURL);
	    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	    urlConnection.setReadTimeout(10000);
	    urlConnection.setConnectTimeout(15000);
	    urlConnection.setRequestMethod("GET");
	    urlConnection.setDoInput(true);
	    urlConnection.connect();
	    return urlConnection.getInputStream();
	}
	
	/**
	 * Reads the string as Unix seconds and scales it to milliseconds, e.g. 90 gives a Date 90000
	 * ms after the epoch; a null or non-numeric string is logged and yields null.
	 */
	private Date convertToDate(String strDate) {
		Date convertedDate = null;
		try {
			long unixTime = Long.parseLong(strDate);
			convertedDate = new Date(unixTime*1000L);
		} catch (Exception e) {
			Log.e("TVGuideManager:convertToDate", e.toString());
		}
		return convertedDate;
	}
	
	/**
	 * Positive when the date lies in the future, negative when past, zero when equal to the
	 * current time; inputDate must not be null.
	 */
	private long timeIntervalSinceNow(Date inputDate) {
		long duration = 0;
		long currentUnixTime = UtilsManager.currentTimeMillis();
		duration = inputDate.getTime() - currentUnixTime;
		return duration;
	}
	
	/**
	 * Day header text made of the full weekday, abbreviated month and day number, in English and
	 * the default time zone; null when formatting throws, as for a null date.
	 */
	private String formattedDateWithMonthDay(Date inputDate) {
		String strDate = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d", Locale.ENGLISH);
			strDate = sdf.format(inputDate);
		} catch (Exception e) {
			Log.e("TVGuideManager:formattedDateWithMonthDay", e.toString());
		}
		return strDate;
	}
	
	/**
	 * 24-hour start time such as 07:05 or 21:30; null when formatting throws.
	 */
	private String formattedDateWithHourMin(Date inputDate) {
		String strDate = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
			strDate = sdf.format(inputDate);
		} catch (Exception e) {
			Log.e("TVGuideManager:formattedDateWithHourMin", e.toString());
		}
		return strDate;
	}
	
	/**
	 * Matches names exactly, unlike getGuideForChannel, which ignores case.
	 */
	public boolean isTVGuideExistForChannel(String channelName) {
		if (channelGuideList != null) {
			for (TVGuideSAXParser.ChannelGuide channel : channelGuideList) {
				if (channel.getName().equals(channelName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns an empty list if no guide is loaded (the resulting exception is caught below) or the
	 * channel is unknown. Programs are expected in ascending start order.
	 */
	public ArrayList<GuideItem> getGuideItemsListForChannel(String channelName, long limitInMillis) {
		ArrayList<GuideItem> listArray = new ArrayList<GuideItem>();
		try {
			ArrayList<TVGuideSAXParser.Program> allPrograms = null;
			for (TVGuideSAXParser.ChannelGuide channel : channelGuideList) {
				if (channel.getName().equals(channelName)) {
					allPrograms = channel.getProgramsList();
					break;
				}
			}
			// First pass picks which programs to show and types each one; the second pass below
			// adds day headers and builds the rows.
			ArrayList<DetailedProgram> programsList = new ArrayList<DetailedProgram>();
			int programsCount = 0;
			if (allPrograms != null) {
				programsCount = allPrograms.size();
			}
			// currentProgram is the program being decided; when a step looks ahead,
			// nextProgramTime and nextTimeInterval keep the following program's start so the next
			// iteration reuses them instead of parsing again.
			TVGuideSAXParser.Program currentProgram = null;
			Date nextProgramTime = null;
			long nextTimeInterval = 0;
			// Example with limitInMillis of one hour and starts at now-3h, now-30min and now+1h:
			// the first is older than the window but its successor starts inside it, so it is
			// listed as PREVIOUS; the second has started while the third has not, so it is
			// CURRENT; the third is NEXT.
			for (int i=0; i<programsCount; i++) {
				long timeInterval;
				TVGuideSAXParser.Program pendingProgram;
				// The look-ahead from the previous iteration already made program i current and
				// measured its start, so that interval is used and the look-ahead cleared.
				if (currentProgram != null && nextProgramTime != null) {
					timeInterval = nextTimeInterval;
					pendingProgram = null;
					nextProgramTime = null;
				} else {
					// No look-ahead: parse program i and skip it when its time is unreadable,
					// leaving currentProgram unchanged.
					TVGuideSAXParser.Program program = allPrograms.get(i);
					Date programTime = convertToDate(program.getTime());
					if (programTime == null) {
						continue;
					}
					timeInterval = timeIntervalSinceNow(programTime);
					pendingProgram = currentProgram;
					currentProgram = program;
				}
				// Program starts no more than limitInMillis ago, or later. A started one is
				// CURRENT when it is the last program or the next has not started, else PREVIOUS;
				// a future one is NEXT.
				if(timeInterval >= -limitInMillis) {
					ItemType type = ItemType.PREVIOUS;
					if(timeInterval <= 0) {
						if (i == allPrograms.size()-1) {
						    type = ItemType.CURRENT;
						} else {
						    // Look-ahead at program i+1; after the add below currentProgram
						    // becomes that program, so the next iteration takes the first branch.
						    pendingProgram = allPrograms.get(i+1);
						    nextProgramTime = convertToDate(pendingProgram.getTime());
						    if (nextProgramTime != null) {
						    	nextTimeInterval = timeIntervalSinceNow(nextProgramTime);
						    	if(nextTimeInterval > 0) {
								    type = ItemType.CURRENT;
						    	}
						    }
						}
					} else {
						type = ItemType.NEXT;
					}
					DetailedProgram detailedProgram = new DetailedProgram(currentProgram, type);
					programsList.add(detailedProgram);
					currentProgram = pendingProgram;
				} else if (i < allPrograms.size()-1) {
					TVGuideSAXParser.Program nxtProgram = allPrograms.get(i+1);
					nextProgramTime = convertToDate(nxtProgram.getTime());
					if (nextProgramTime != null) {
			    		nextTimeInterval = timeIntervalSinceNow(nextProgramTime);
			    		if(nextTimeInterval > -limitInMillis) {
			    			ItemType type = ItemType.PREVIOUS;
			    			if(timeInterval <= 0) {
			    				if (i == allPrograms.size()-1) {
			    				    type = ItemType.CURRENT;
			    				} else if(nextTimeInterval > 0) {
				    				type = ItemType.CURRENT;
			    				}
			    			} else {
			    				type = ItemType.NEXT;
			    			}
			    			DetailedProgram detailedProgram = new DetailedProgram(currentProgram, type);
			    			programsList.add(detailedProgram);
			    		}
					}
					// Advance to the look-ahead program; a non-null nextProgramTime sends the next
					// iteration into the first branch.
					currentProgram = nxtProgram;
				} else {
					// The last program, started before the window, is dropped.
					currentProgram = pendingProgram;
				}
			}
			
			// A header goes before the first program and wherever the day label changes from the
			// previous program's.
			String strDate = null;
			for (DetailedProgram detailedProgram : programsList) {
				String strTimer = detailedProgram.getProgram().getTime();
				Date mDate = convertToDate(strTimer);
				String strHeaderDate = formattedDateWithMonthDay(mDate);
				if(strDate == null || !strHeaderDate.equals(strDate)) {
					GuideItem headerItems = new GuideHeader(strHeaderDate);
					listArray.add(headerItems);
					strDate = strHeaderDate;
				}
				Date mDate2 = convertToDate(strTimer);
				String strTime = formattedDateWithHourMin(mDate2);
				// A null from convertToDate would throw at mDate2.getTime(); any exception ends
				// the method, logged below, with the rows added so far.
				GuideItem listItems = new ListGuideItem(strTime, detailedProgram.getProgram().getName(), detailedProgram.getItemType(), mDate2.getTime());
				listArray.add(listItems);
			}
		} catch (Exception e) {
			Log.e("TVGuideManager:getGuideItemsListForChannel", e.toString());
		}
		return listArray;
	}
	
	/**
	 * Position of the first CURRENT row, counting header rows; returns 0 when there is none.
	 */
	public int getCurrentItemIndex(ArrayList<GuideItem> programsList) {
		int index = 0;
		for (GuideItem detailedProgram : programsList) {
			if(detailedProgram.getItemType() == ItemType.CURRENT) {
				return index;
			}
			index++;
		}
		return 0;
	}

	/**
	 * Exact-name lookup then a binary search; an unknown channel leaves count at 0, so the search
	 * gets an empty range and returns null without touching the list. A null channelGuideList
	 * throws inside the try and also yields null.
	 */
	public TVGuideSAXParser.Program getCurrentProgramForChannel(String channelName) {
		ArrayList<TVGuideSAXParser.Program> allPrograms = null;
		int count = 0;
		try {
			for (TVGuideSAXParser.ChannelGuide channel : channelGuideList) {
				if (channel.getName().equals(channelName)) {
					allPrograms = channel.getProgramsList();
					break;
				}
			}
			if (allPrograms != null) {
				count = allPrograms.size();
			}
		} catch (Exception e) {
			Log.e("TVGuideManager:getCurrentProgramNameForChannel", e.toString());
			return null;
		}
		return binarySearchCurrentProgram(allPrograms, 0, count-1);
	}

	/**
	 * Finds the airing program in a list sorted by start: start at or before now, next start after
	 * now. The range is inclusive, and the element just after end is either past the list or
	 * starts in the future, so a past start at end is airing. E.g. starts at now-2h, now-1h,
	 * now+1h: mid 1 is past and index 2 is ahead, so index 1 is returned. Null for an empty range,
	 * when now precedes every start in range, or on an unreadable time.
	 */
	public TVGuideSAXParser.Program binarySearchCurrentProgram(ArrayList<TVGuideSAXParser.Program> searchList, int start, int end) {
		if (start > end) {
			return null;
		}
		int mid = (start + end)/ 2;
		TVGuideSAXParser.Program currentProgram = searchList.get(mid);
		Date currentProgramTime = convertToDate(currentProgram.getTime());
		if (currentProgramTime == null) {
			return null;
		}
		long timeInterval = timeIntervalSinceNow(currentProgramTime);
		if (timeInterval == 0){
			return currentProgram;
		} else if (timeInterval > 0) {
			return binarySearchCurrentProgram(searchList, start, mid-1);
		} else {
			// Past start: check the following program to see whether this one is still airing.
			mid = mid + 1;
			if (mid > end) {
				return currentProgram;
			}
			Date nextProgramTime = convertToDate(searchList.get(mid).getTime());
			if (nextProgramTime == null) {
				return null;
			}
			timeInterval = timeIntervalSinceNow(nextProgramTime);
			if(timeInterval > 0) { 
				return currentProgram;
			} else {
				// The following program has also started, so search rightward from it.
				return binarySearchCurrentProgram(searchList, mid, end);
			}
		}
	}

	/**
	 * Case-insensitive, unlike the exact matches elsewhere in this class; returns the first match
	 * or null.
	 */
	TVGuideSAXParser.ChannelGuide getGuideForChannel(String channelName) {
		if(channelGuideList != null) {
			for (TVGuideSAXParser.ChannelGuide channel : channelGuideList) {
				if(channel.getName().equalsIgnoreCase(channelName)) {
					return channel;
				}
			}
		}
		return null;
	}

	/**
	 * One entry per favourite visible channel that has a guide, in the order ChannelListManager
	 * returns them; channels without a name or a matching guide are left out.
	 */
	public ArrayList<DetailedChannelGuideInfo> getDetailedChannelGuideList() {
		ArrayList<DetailedChannelGuideInfo> detailedChannelGuideList = new ArrayList<>();
		for (ChannelsSAXParser.Channel channelObject : ChannelListManager
				.getInstance(mContext).getFavoriteVisibleChannels()) {
			String channelName = channelObject.getName();
			if (channelName != null) {
				TVGuideSAXParser.ChannelGuide channelGuide = getGuideForChannel(channelName);
				if(channelGuide != null) {
					ArrayList<TVGuideSAXParser.Program> programsList = channelGuide.getProgramsList();
					int count = 0;
					if (programsList != null) {
						count = programsList.size();
					}
					// A guide with no programs list gives count 0 and so an empty search range.
					TVGuideSAXParser.Program currentProgram = binarySearchCurrentProgram(programsList, 0, count-1);
					String currentProgramTime = "";
					String currentProgramName = "";
					if (currentProgram != null) {
						Date currentProgramDate = convertToDate(currentProgram.getTime());
						currentProgramTime = formattedDateWithHourMin(currentProgramDate);
						currentProgramName = currentProgram.getName();
					}
					// The guide field receives the channel's getName value, the same name used to
					// match the guide.
					DetailedChannelGuideInfo detailedChannelObject = new DetailedChannelGuideInfo(
							channelObject.getImage(),
							channelName,
							channelObject.getChName(),
							channelObject.getAddress(),
							currentProgramTime,
							currentProgramName);
					detailedChannelGuideList.add(detailedChannelObject);
				}
			}
		}
		return detailedChannelGuideList;
	}
}
