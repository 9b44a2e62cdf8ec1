#!/bin/bash
# Builds the plug-in, assembles an Equinox configuration from the Maven Central bundles and starts the workbench.
# Env: BUILD_DIR (Maven build dir, default target), RUN_DIR (workspace, configuration and the stand-in's
# home, default run), NOBUILD=1 (skip Maven), TEST_CLASSES (run these JUnit classes inside the workbench, then close it).
set -e
cd "$(dirname "$0")"
B=$(realpath -m "${BUILD_DIR:-target}") R=$(realpath -m "${RUN_DIR:-run}")
[ -n "$NOBUILD" ] || mvn -q -B package -DskipTests -DbuildDir="$B"
W=$B/wrapped; rm -rf "$W"; mkdir -p "$W" "$R/configuration"
header() { echo "$1: $2" | fold -w 70 | sed '1!s/^/ /'; }
wrap() { # NAME VERSION JAR...: one bundle with the jars on its class path, exporting their packages
  local d=$W/$1 packages; mkdir -p "$d/META-INF"; cp "${@:3}" "$d"
  packages=$(for j in "${@:3}"; do unzip -Z1 "$j"; done | grep '/.*\.class$' | grep -v '^META-INF' | sed 's|/[^/]*$||' | sort -u | tr / . | paste -sd,)
  { header Manifest-Version 1.0; header Bundle-ManifestVersion 2; header Bundle-SymbolicName "$1"; header Bundle-Version "$2"
    header Bundle-ClassPath "$(cd "$d"; ls *.jar | paste -sd,)"; header Export-Package "$packages"; header DynamicImport-Package '*'; } > "$d/META-INF/MANIFEST.MF"
  (cd "$d" && jar cfm "../$1.jar" META-INF/MANIFEST.MF *.jar)
}
L=$B/bundles
wrap org.apache.batik.css 1.16.0 $L/batik-{css,util,i18n,constants,shared-resources}-1.16.jar $L/xmlgraphics-commons-*.jar $L/commons-{io,logging}-*.jar
wrap org.apache.commons.jxpath 1.3.0 $L/commons-jxpath-1.3.jar
for n in core analysis-common analysis-smartcn; do wrap org.apache.lucene.$n 9.7.0 $L/lucene-$n-9.7.0.jar; done
jars=$(for j in $L/*.jar; do unzip -p "$j" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName' && echo "$j"; done | grep -v -e jxpath -e /org.eclipse.osgi- -e launcher)
jars="$jars $W/*.jar $B/io.toro.coder.database.ui-*[0-9].jar"
args=()
if [ -n "$TEST_CLASSES" ]; then
  wrap org.junit 4.13.2 $B/test-bundles/*.jar
  jars="$jars $B/io.toro.coder.database.ui-*-tests.jar"
  args=(-Dcoder.test.classes="$TEST_CLASSES" -Dcoder.test.results="$R/results.txt")
fi
start() { case $1 in *equinox.common-*|*felix.scr-*|*equinox.event-*) echo "@2:start";; *core.runtime-*) echo "@start";; esac; }
{ echo "osgi.framework=file:$(ls $L/org.eclipse.osgi-*.jar)"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "osgi.bundles=$(for j in $jars; do echo "reference:file:$j$(start "$j")"; done | paste -sd,)"; } > "$R/configuration/config.ini"
exec java -Dintegrate.home="$R/home" "${args[@]}" -jar $L/org.eclipse.equinox.launcher-*.jar -clean -consoleLog \
  -configuration "$R/configuration" -data "$R/workspace" -application org.eclipse.ui.ide.workbench \
  -perspective io.toro.coder.database.ui.perspective.DatabasePerspective "$@"
