#!/bin/sh
# Stand-in for a portal installation, the host the tool patches, which is not here.
# Lays out under DIR only what the tool reads: the home marker, the web application with
# portal-impl.jar and a few files a hotfix could replace, the global library, the upgrade
# client of the tools folder and a few OSGi bundles. Needs the JDK's jar command.
# Usage: sh stubs/portal.sh DIR

set -e

[ $# -eq 1 ] || { echo "Usage: $0 DIR" >&2; exit 1; }

home=$1
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

# jarfile manifest-lines...: a jar holding a manifest and one text entry
make_jar() {
	jarfile=$1
	shift
	mkdir -p "$(dirname "$jarfile")" "$tmp/content"
	printf '%s\n' "Manifest-Version: 1.0" "$@" > "$tmp/manifest.txt"
	echo "$(basename "$jarfile")" > "$tmp/content/entry.txt"
	jar cfm "$jarfile" "$tmp/manifest.txt" -C "$tmp/content" entry.txt
}

war=$home/tomcat/webapps/ROOT

mkdir -p "$home" "$war/WEB-INF/classes"
touch "$home/.liferay-home"

make_jar "$war/WEB-INF/shielded-container-lib/portal-impl.jar" \
	"Liferay-Portal-Version-Display-Name: 2024.Q1 LTS" \
	"Liferay-Portal-Fixed-Issues: ISSUE-1,ISSUE-2,ISSUE-3"
echo '<web-app />' > "$war/WEB-INF/web.xml"
echo 'company.default.name=Stand-in' > "$war/WEB-INF/classes/portal-ext.properties"

make_jar "$home/tomcat/lib/ext/portal-kernel.jar"
make_jar "$home/tools/portal-tools-db-upgrade-client/com.liferay.portal.tools.db.upgrade.client.jar"

make_jar "$home/osgi/modules/com.example.alpha.jar" \
	"Bundle-SymbolicName: com.example.alpha" "Bundle-Version: 1.2.3"
make_jar "$home/osgi/modules/com.example.beta.jar" \
	"Bundle-SymbolicName: com.example.beta;singleton:=true" "Bundle-Version: 2.0.0.20240101"
make_jar "$home/osgi/marketplace/com.example.gamma.jar" \
	"Bundle-SymbolicName: com.example.gamma" "Bundle-Version: 4.1"
make_jar "$home/osgi/state/com.example.cached.jar" \
	"Bundle-SymbolicName: com.example.cached" "Bundle-Version: 1.0.0"
