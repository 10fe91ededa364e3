#!/bin/sh
# Build the plug-in, lay out an Eclipse 4.16 IDE from the Maven-resolved bundles and start the workbench
# with the plug-in installed and the cleartool stand-in of stubs/ configured.
# Usage: ./run-ide.sh [extra eclipse args]   (headless machines: xvfb-run -a ./run-ide.sh)
set -e
cd "$(dirname "$0")"
MVN=${MVN:-./maven.sh}
IDE=target/ide
rm -rf "$IDE"; mkdir -p "$IDE/plugins" "$IDE/configuration"
$MVN -B -q -DskipTests install
$MVN -B -q -f bundles/com.bravoria.clearcase/pom.xml dependency:copy-dependencies \
    -DincludeScope=runtime -DoutputDirectory="$PWD/$IDE/plugins"
cp bundles/com.bravoria.clearcase/target/com.bravoria.clearcase-*.jar "$IDE/plugins/"
# drop plain (non-OSGi) jars that were only inputs of the wrapper bundles
for j in "$IDE"/plugins/*.jar; do
  unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | grep -q '^Bundle-SymbolicName' || rm -f "$j"
done
OSGI=$(ls "$IDE"/plugins/org.eclipse.osgi-[0-9]*.jar)
{
  printf 'osgi.bundles='
  first=1
  for j in "$IDE"/plugins/*.jar; do
    b=$(basename "$j")
    case "$b" in org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-*) continue;; esac
    case "$b" in
      org.apache.felix.scr-*|org.eclipse.equinox.common-*) s='@2:start';;
      org.eclipse.core.runtime-*|org.eclipse.equinox.event-*) s='@start';;
      org.eclipse.swt.gtk.*) s='';;
      *) s='';;
    esac
    [ $first = 1 ] || printf ',\\\n  '
    printf 'reference:file:%s%s' "$PWD/$j" "$s"; first=0
  done
  printf '\nosgi.bundles.defaultStartLevel=4\n'
} > "$IDE/configuration/config.ini"
exec java -Dosgi.requiredJavaVersion=17 -Dcom.bravoria.clearcase.cleartool="$PWD/stubs/cleartool" -jar "$OSGI" -configuration "$IDE/configuration" \
  -data "$IDE/workspace" -application org.eclipse.ui.ide.workbench -consoleLog -clean "$@"
