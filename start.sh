#!/usr/bin/env bash
# Starts the app as its users do: the stand-in server and ChannelList under Robolectric (AppStart).
# Screenshots need Robolectric's native graphics, which it has on x86_64 only.
cd "$(dirname "$0")"
mode=LEGACY; [ "$(uname -m)" = x86_64 ] && mode=NATIVE
mvn -q test -Dtest=AppStart -Drobolectric.graphicsMode=$mode -Dsurefire.failIfNoSpecifiedTests=false "$@"
