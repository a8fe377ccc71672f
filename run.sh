#!/usr/bin/env bash
# Starts the program in the MicroEmulator window with the stand-ins from stubs/: the picture
# server (PictureServer, on 127.0.0.1:$PICTURE_PORT, default 8089), the phone book
# stubs/contacts.txt and the SMS centre, whose outbox is sms-outbox.txt.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
PORT=${PICTURE_PORT:-8089}
java -cp "$CP" PictureServer "$PORT" stubs/pictures &
trap 'kill $!' EXIT
java -cp "$CP" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
	-Dmicroedition.pim.version=1.0 -Dpim.contacts=stubs/contacts.txt -Dsms.outbox=sms-outbox.txt \
	org.microemu.app.Main --appclassloader system --resizableDevice 240 320 \
	--propertiesjad Application.jad Application
