#!/bin/sh
# Start the app without an emulator: Robolectric creates the Application, launches the activity,
# prints the view tree (with Compose semantics) and saves a PNG.
#   ./run-app.sh                                   # VVSMobilMainActivity
#   ./run-app.sh -Dapp.do="drawer:1;click:Abfahrt"   # act on the screen first (see AppLauncher.kt)
#   ./run-app.sh -Dapp.png=out.png
# NATIVE graphics (needed for the PNG) only where nativeruntime-dist-compat 1.0.19 has a library:
# linux x86_64 (and macOS); on linux aarch64 the launcher still runs, without a PNG.
case "$(uname -s)/$(uname -m)" in
  Linux/x86_64|Darwin/*) GFX=-Drobolectric.graphicsMode=NATIVE ;;
  *) GFX=-Drobolectric.graphicsMode=LEGACY ;;
esac
cd "$(dirname "$0")" && exec mvn -q -B -ntp test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false $GFX "$@"
