#!/usr/bin/env bash
# Arranca un Eclipse 4.31 real (Equinox) con el plug-in VelvaLix, sobre los bundles que Maven deja
# en target/plugins (mvn package).
#   bash eclipse.sh arranca [workspace]  abre el IDE con la perspectiva VelvaLix
#   bash eclipse.sh servidores           arranca los sustitutos de stubs/ (SCADA y plantillas)
#   bash eclipse.sh pruebas              pruebas dentro del workbench con los sustitutos (mvn verify)
set -eu
raiz=$(cd "$(dirname "$0")" && pwd)
destino=$raiz/target
stubs=$destino/stubs

# Los jar de Maven Central sin cabeceras OSGi se envuelven como bundles que exportan sus paquetes
envuelve() {
	local jar=$1 nombre=$2 version=$3 salida=$4 paquetes
	paquetes=$(unzip -Z1 "$jar" | grep '\.class$' | sed 's|/[^/]*$||' | sort -u | tr / . |
		sed "s/\$/;version=\"$version\"/" | paste -sd, -)
	# Cabeceras de mas de 72 bytes partidas en lineas de continuacion
	printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: %s\nDynamicImport-Package: *\n%s' \
		"$nombre" "$version" "$paquetes" "${5:-}" | awk '{ print substr($0, 1, 70); for (i = 71; i <= length($0); i += 69) print " " substr($0, i, 69) }' > "$destino/envoltorio.mf"
	cp "$jar" "$salida"
	jar --update --file "$salida" --manifest "$destino/envoltorio.mf" 2>/dev/null
}

preparaPlugins() {
	local p=$destino/eclipse/plugins j base version
	[ -f "$destino/velvaLix-1.0.0.jar" ] || (cd "$raiz" && mvn -q -B package -Dexec.skip)
	rm -rf "$destino/eclipse" && mkdir -p "$p"
	for j in "$destino"/plugins/*.jar; do
		base=$(basename "$j" .jar)
		case $base in batik-shared-resources*|*macosx*) continue ;; esac
		if [[ $base = commons-jxpath-* ]]; then
			# sus importaciones de servlet y beanutils solo sirven fuera de Eclipse
			envuelve "$j" org.apache.commons.jxpath 1.3.0 "$p/$base.jar" $'Import-Package: org.w3c.dom\n'
		elif unzip -p "$j" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName'; then
			cp "$j" "$p/"
		else
			version=$(echo "$base" | grep -oE '[0-9]+(\.[0-9]+)*$' | sed 's/\.0*\([0-9]\)/.\1/g')
			base=${base%-*}
			case $base in
				batik-css) nombre=org.apache.batik.css ;;
				xml-apis-ext) nombre=org.w3c.css.sac ;;
				*) nombre=$base ;;
			esac
			envuelve "$j" "$nombre" "$version" "$p/$base.jar"
		fi
	done
	cp "$destino/velvaLix-1.0.0.jar" "$p/"
	if [ "${1:-}" = pruebas ]; then cp "$destino/velvaLix-1.0.0-tests.jar" "$p/"; fi
}

# config.ini de Equinox: todos los bundles instalados y los servicios basicos arrancados
configura() {
	local conf=$destino/eclipse/configuration lista="" j nombre
	mkdir -p "$conf"
	for j in "$destino"/eclipse/plugins/*.jar; do
		case $(basename "$j") in
			org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
			org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) nombre="reference:file:$j@2:start" ;;
			org.eclipse.core.runtime-*) nombre="reference:file:$j@4:start" ;;
			*) nombre="reference:file:$j" ;;
		esac
		lista="$lista${lista:+,}$nombre"
	done
	cat > "$conf/config.ini" <<-EOF
		osgi.bundles=$lista
		osgi.bundles.defaultStartLevel=4
		eclipse.application=org.eclipse.ui.ide.workbench
		osgi.clean=true
	EOF
	# Perspectiva inicial del workbench
	echo "org.eclipse.ui/defaultPerspectiveId=velvaLix.perspectiva" > "$conf/personalizacion.ini"
}

# Claves y certificado de los sustitutos, almacen de confianza para el cliente y fichero de hosts
servidores() {
	mkdir -p "$stubs/datos"
	[ -f "$destino/velvaLix-1.0.0.jar" ] || (cd "$raiz" && mvn -q -B package -Dexec.skip)
	javac -d "$stubs" -cp "$destino/classes" "$raiz"/stubs/*.java
	if [ ! -f "$stubs/confianza.p12" ]; then
		keytool -genkeypair -alias sustituto -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
			-ext SAN=dns:localhost,dns:plantillas.example,ip:127.0.0.1 -storetype PKCS12 \
			-keystore "$stubs/servidor.p12" -storepass changeit
		keytool -exportcert -alias sustituto -keystore "$stubs/servidor.p12" -storepass changeit -file "$stubs/servidor.crt"
		keytool -importcert -noprompt -alias sustituto -file "$stubs/servidor.crt" -storetype PKCS12 \
			-keystore "$stubs/confianza.p12" -storepass changeit
	fi
	printf '127.0.0.1 localhost plantillas.example\n' > "$stubs/hosts"
	java -cp "$stubs:$destino/classes" ServidorSpgn 1520 "$stubs/servidor.p12" changeit "$stubs/datos" &
	java -cp "$stubs" ServidorPlantillas 443 "$stubs/servidor.p12" changeit &
	sleep 2
}

lanza() {
	local ws=$1
	shift
	timeout "${TIEMPO:-0}" java "$@" -Djavax.net.ssl.trustStore="$stubs/confianza.p12" -Djavax.net.ssl.trustStorePassword=changeit \
		-Djavax.net.ssl.trustStoreType=PKCS12 -Djdk.net.hosts.file="$stubs/hosts" \
		-Dosgi.noShutdown=false -Dosgi.install.area="$destino/eclipse" -Dosgi.configuration.area="$destino/eclipse/configuration" \
		-Dosgi.framework="file:$(ls "$destino"/eclipse/plugins/org.eclipse.osgi-*.jar)" \
		-jar "$(ls "$destino"/eclipse/plugins/org.eclipse.equinox.launcher-*.jar)" -data "$ws" -consoleLog -pluginCustomization "$destino/eclipse/configuration/personalizacion.ini"
}

case ${1:-arranca} in
	arranca)
		preparaPlugins
		configura
		lanza "${2:-$destino/workspace}"
		;;
	servidores)
		servidores
		wait
		;;
	pruebas)
		export TIEMPO=1500
		preparaPlugins pruebas
		configura
		rm -rf "$stubs/datos"
		servidores
		trap 'kill $(jobs -p) 2>/dev/null' EXIT
		rm -rf "$destino/workspace-pruebas" "$destino/pruebas.txt"
		lanza "$destino/workspace-pruebas" -Dvelvalix.resultado="$destino/pruebas.txt" || true
		grep -q ' 0 failed' "$destino/pruebas.txt"
		;;
esac
