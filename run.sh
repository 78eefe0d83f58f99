#!/usr/bin/env bash
# ./run.sh test  builds the app and runs its tests.
# ./run.sh start starts the app in Robolectric and prints its first screen.
# Both start the SIP provider stand-in (stubs/provider) first and stop it at the end.
set -eu
cd "$(dirname "$0")"
case "${1:-}" in
test) goal=(-B -ntp test) ;;
start) goal=(-q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false) ;;
*) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
stubs/provider/provider.sh start
trap 'stubs/provider/provider.sh stop' EXIT
mvn "${goal[@]}"
