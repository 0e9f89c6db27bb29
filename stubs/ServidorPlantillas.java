// SUSTITUTO del servidor web de plantillas HMI: sirve por HTTPS (HEAD y GET) un proyecto Java minimo
// en zip, hecho aqui (.project, .classpath, src/iniciador/Main.java, src/app/Principal.java).
// Uso: java -cp target/stubs ServidorPlantillas <puerto> <almacen.p12> <clave>

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ServidorPlantillas {

	static final String[][] ficheros = {
			{ ".project", """
					<?xml version="1.0" encoding="UTF-8"?>
					<projectDescription>
						<name>proyectoBase</name>
						<comment></comment>
						<projects></projects>
						<buildSpec>
							<buildCommand><name>org.eclipse.jdt.core.javabuilder</name><arguments></arguments></buildCommand>
						</buildSpec>
						<natures><nature>org.eclipse.jdt.core.javanature</nature></natures>
					</projectDescription>
					""" },
			{ ".classpath", """
					<?xml version="1.0" encoding="UTF-8"?>
					<classpath>
						<classpathentry kind="src" path="src"/>
						<classpathentry kind="con" path="org.eclipse.jdt.launching.JRE_CONTAINER"/>
						<classpathentry kind="output" path="bin"/>
					</classpath>
					""" },
			{ "src/iniciador/Main.java", """
					package iniciador;

					import app.Principal;

					public class Main {
						public static void main(String[] args) {
							System.out.println("HMI iniciado, desarrollo=" + System.getProperty("desarrollo"));
							new Principal().muestra();
						}
					}
					""" },
			{ "src/app/Principal.java", """
					package app;

					public class Principal {
						public void muestra() {
							System.out.println("Ventana principal");
						}
					}
					""" } };

	public static void main(String[] args) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			ks.load(in, args[2].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, args[2].toCharArray());
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), null, null);
		byte[] zip = zip();
		HttpsServer s = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(sc));
		s.createContext("/current/v3/proyectoBase3_2.zip", ex -> {
			ex.getResponseHeaders().set("Content-Type", "application/zip");
			boolean head = ex.getRequestMethod().equals("HEAD");
			ex.sendResponseHeaders(200, head ? -1 : zip.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (!head) {
					out.write(zip);
				}
			}
		});
		s.start();
		System.out.println("Sustituto de plantillas escuchando en " + args[0]);
	}

	static byte[] zip() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			for (String[] f : ficheros) {
				z.putNextEntry(new ZipEntry(f[0]));
				z.write(f[1].getBytes());
				z.closeEntry();
			}
		}
		return b.toByteArray();
	}

}
