// SUSTITUTO del servidor SCADA SPGN (el real gobierna automatas y no se puede tener aqui): servidor TLS
// que habla el protocolo binario del cliente (ClienteSpgn) y guarda en memoria, por dominio, lo que
// hacen las altas, modificaciones y bajas; modulos, archivos publicados y logs en carpetas.
// Uso: java -cp target/stubs:target/classes ServidorSpgn <puerto> <almacen.p12> <clave> <carpeta>

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import spgn.pgn.opc.tag.serverssh.UtilSSH;
import spgn.pgn.util.csv.TagCSV;
import velvalix.clientes.Tags.UtilTag;

public class ServidorSpgn {

	static final String SEP = UtilSSH.separadorCampos, PROP = UtilSSH.separadorPropiedades;

	/** Claves de una tag en el orden de las columnas del CSV de tags */
	static final String[] clavesTag = { "nombre", "directorio", "tipo", "descripcion", "HabilitarEscritura",
			"HabilitarEvento", "dispositivo", "memoria", "posicion", "numero_bit", "tag_indirecta", "longitud", "x1",
			"y1", "x2", "y2", "HabilitarRegistro", "RegistroFrecuencia", "RegistroUnidades" };
	static final List<String> unidades = List.of("s", "m", "h");
	static final List<String> casillas = List.of("HabilitarEscritura", "HabilitarEvento", "HabilitarRegistro");

	final Path carpeta, modulos, publicados, logs;
	String usuarioLogin = "administrador", claveLogin = "admin";
	final TreeSet<String> directorios = new TreeSet<>();
	final TreeMap<String, Properties> tags = new TreeMap<>();
	final Properties conectores = new Properties();
	final TreeMap<String, Properties> dispositivos = new TreeMap<>();
	final List<String> tiposBBDD = List.of("MySQL", "PostgreSQL", "SQLServer");
	final TreeMap<String, Properties> bbdd = new TreeMap<>();
	final TreeMap<String, Properties> timers = new TreeMap<>();
	final TreeMap<Integer, Properties> alarmas = new TreeMap<>();
	final List<String> reglas = new ArrayList<>();
	final TreeMap<String, Properties> correos = new TreeMap<>();
	final TreeMap<String, Properties> usuarios = new TreeMap<>();

	ServidorSpgn(Path carpeta) throws IOException {
		this.carpeta = carpeta;
		modulos = Files.createDirectories(carpeta.resolve("modulos"));
		publicados = Files.createDirectories(carpeta.resolve("publicados/backup")).getParent();
		logs = Files.createDirectories(carpeta.resolve("logs"));
		// la libreria del SCADA con la que compilan los modulos (aqui un jar vacio)
		Path ds = Files.createDirectories(modulos.resolve("dependencias")).resolve("ds.jar");
		if (!Files.exists(ds)) {
			Manifest m = new Manifest();
			m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			new JarOutputStream(Files.newOutputStream(ds), m).close();
		}
		conectores.setProperty("modbus", "spgn.conectores.ModbusTcp");
		conectores.setProperty("s7", "spgn.conectores.SiemensS7");
		dispositivos.put("local", propiedades("nombre", "local", "estado", "ok", "habilitado", "on"));
		for (String n : new String[] { "RegistroDB", "AlarmasDB", "EventosDB", "UsuariosDB" }) {
			bbdd.put(n, nuevaBBDD(n));
		}
		// el SCADA trae sus alarmas; la tabla del cliente solo crece editando la ultima fila
		alarmas.put(0, propiedades("id", "0", "habilitada", "si", "descripcion", "Alarma general", "nivel", "1",
				"repetir", "no", "minutos", "15", "activa", "false"));
		usuarios.put("defecto", propiedades("USUARIO", "defecto", "CLAVE", "", "COMENTARIO", "", "NIVEL", "0",
				"MINUTOS", "0", "PROTEGIDO", "1", "FEULMOD", ""));
	}

	public static void main(String[] args) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			ks.load(in, args[2].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, args[2].toCharArray());
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), null, null);
		ServidorSpgn servidor = new ServidorSpgn(Path.of(args[3]));
		try (SSLServerSocket ss = (SSLServerSocket) sc.getServerSocketFactory().createServerSocket(Integer.parseInt(args[0]))) {
			System.out.println("Sustituto SCADA escuchando en " + args[0]);
			while (true) {
				Socket s = ss.accept();
				new Thread(() -> servidor.atiende(s)).start();
			}
		}
	}

	/** Lee las tramas de un cliente; se resincroniza buscando la cabecera */
	void atiende(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] cab = UtilSSH.cabecera;
			while (true) {
				int coinciden = 0;
				while (coinciden < cab.length) {
					int b = in.read();
					if (b < 0) {
						return;
					}
					coinciden = b == cab[coinciden] ? coinciden + 1 : (b == cab[0] ? 1 : 0);
				}
				byte[] datos = new byte[in.readInt()];
				in.readFully(datos);
				if (datos.length >= 3 && datos[0] == UtilSSH.tipoMsgSolicitud) {
					byte[] carga = Arrays.copyOfRange(datos, 3, datos.length);
					synchronized (this) {
						log("op " + datos[2] + " (" + carga.length + " bytes)");
						try {
							opera(datos[2], datos[1], carga, out);
						} catch (RuntimeException | IOException e) {
							log("error en op " + datos[2] + ": " + e);
							responde(out, datos[1], 1, datos[2], "Error: " + e.getMessage());
						}
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Cliente desconectado: " + e.getMessage());
		}
	}

	/** Una trama por escritura, como espera el cliente */
	static void responde(OutputStream out, byte id, int error, int op, byte[] carga) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(UtilSSH.cabecera);
		int n = 4 + carga.length;
		b.write(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
		b.write(new byte[] { UtilSSH.tipoMsgRespuesta, id, (byte) error, (byte) op });
		b.write(carga);
		synchronized (out) {
			out.write(b.toByteArray());
			out.flush();
		}
	}

	static void responde(OutputStream out, byte id, int error, int op, String texto) throws IOException {
		responde(out, id, error, op, texto.getBytes());
	}

	void opera(byte op, byte id, byte[] carga, OutputStream out) throws IOException {
		String t = new String(carga);
		String[] c = t.split(SEP, -1);
		switch (op) {
		case 1 -> {
			boolean ok = t.equals(usuarioLogin + SEP + claveLogin);
			if (ok) {
				responde(out, id, 0, 40, "3.2" + SEP + System.getProperty("java.version") + SEP + carpeta);
			}
			responde(out, id, 0, 1, new byte[] { ok ? UtilSSH.rptaOk : UtilSSH.rptaNoOk });
		}
		// Modulos: rutas de la peticion con el prefijo "modulos/", las del listado sin el
		case 2 -> {
			List<String> lista = new ArrayList<>();
			try (Stream<Path> st = Files.walk(modulos)) {
				for (Path p : st.filter(Files::isRegularFile).sorted().toList()) {
					byte[] b = Files.readAllBytes(p);
					lista.add(modulos.relativize(p).toString().replace('\\', '/') + PROP + b.length + PROP + crc(b));
				}
			}
			responde(out, id, 0, 2, String.join(SEP, lista));
		}
		case 3 -> {
			byte[] b = Files.readAllBytes(modulo(t));
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.write((t + SEP + crc(b) + SEP + b.length + SEP).getBytes());
			r.write(b);
			responde(out, id, 0, 3, r.toByteArray());
		}
		case 4 -> {
			int[] sep = separadores(carga, 3);
			String ruta = new String(carga, 0, sep[0]);
			byte[] b = Arrays.copyOfRange(carga, sep[2] + 2, carga.length);
			boolean ok = String.valueOf(crc(b)).equals(new String(carga, sep[0] + 2, sep[1] - sep[0] - 2));
			if (ok) {
				Files.createDirectories(modulo(ruta).getParent());
				Files.write(modulo(ruta), b);
			}
			responde(out, id, ok ? 0 : UtilSSH.errorCargaArchivos, 4, ruta + SEP + "OK");
		}
		case 5 -> {
			Files.deleteIfExists(modulo(t));
			responde(out, id, 0, 5, t + SEP + "OK");
		}
		case 6 -> responde(out, id, 0, 6, new byte[] { 1 });
		// Tags
		case 8 -> {
			if (directorios.isEmpty()) {
				responde(out, id, UtilSSH.errorListaDirecctoriosTags, 8, "");
			} else {
				responde(out, id, 0, 8, String.join(SEP, directorios));
				pausa();
			}
		}
		case 7 -> responde(out, id, 0, 7, tags.entrySet().stream()
				.map(e -> String.join(PROP, e.getKey(), "" + tipo(e.getValue()), e.getValue().getProperty("valor"),
						e.getValue().getProperty("fiabilidad"), e.getValue().getProperty("HabilitarEscritura"),
						e.getValue().getProperty("dispositivo")))
				.collect(Collectors.joining(SEP)));
		case 9 -> {
			String[] v = t.split(PROP, 2);
			if (tags.containsKey(v[0])) {
				tags.get(v[0]).setProperty("valor", v[1]);
			}
		}
		case 10 -> {
			Properties p = tags.get(t);
			StringBuilder r = new StringBuilder(t);
			for (String k : clavesTag) {
				String v = p.getProperty(k, "");
				if (k.equals("tipo")) {
					v = "" + tipo(p);
				} else if (k.equals("RegistroUnidades")) {
					v = "" + Math.max(0, unidades.indexOf(v.toLowerCase()));
				}
				r.append(SEP).append(k).append(PROP).append(v);
			}
			responde(out, id, 0, 10, r.toString());
		}
		case 12 -> responde(out, id, 0, 12, guardaTag(leeTag(c, 0)));
		case 11 -> {
			// lo que la modificacion no envia (el valor, la fiabilidad) sigue como estaba
			Properties p = leeTag(c, 1), anterior = tags.remove(c[0]);
			if (anterior != null) {
				anterior.forEach(p::putIfAbsent);
			}
			responde(out, id, 0, 11, guardaTag(p));
		}
		case 13 -> {
			tags.remove(t);
			responde(out, id, 0, 13, t);
		}
		case 14 -> {
			directorios.removeIf(d -> d.equals(t) || d.startsWith(t + "/"));
			tags.keySet().removeIf(k -> k.startsWith(t + "/"));
			responde(out, id, 0, 14, t);
		}
		case 15 -> {
			StringBuilder csv = new StringBuilder(TagCSV.getLineaCabeceras()).append("\n");
			for (Map.Entry<String, Properties> e : tags.entrySet()) {
				if (e.getKey().startsWith(t + "/")) {
					csv.append(Arrays.stream(clavesTag).map(k -> e.getValue().getProperty(k, ""))
							.collect(Collectors.joining(";"))).append("\n");
				}
			}
			responde(out, id, 0, 15, csv.toString());
		}
		case 16 -> responde(out, id, 0, 16, cargaCSV(carga[0] == UtilSSH.siAccion, new String(carga, 3, carga.length - 3)));
		// Dispositivos
		case 18 -> responde(out, id, 0, 18, texto(conectores));
		case 17 -> responde(out, id, 0, 17, lista(dispositivos));
		case 19 -> {
			conectores.putAll(lee(t));
			responde(out, id, 0, 19, "OK");
		}
		case 20 -> {
			Properties p = lee(t.substring(c[0].length() + 2));
			renombra(dispositivos, c[0], p, "nombreAnterior", "tipo", "operacion");
			responde(out, id, 0, 20, "Dispositivo " + p.getProperty("nombre") + " modificado");
		}
		case 21 -> {
			if (yaExiste(dispositivos, t, out, id, UtilSSH.errorOpeCreaDispositivo, 21, "Dispositivo")) {
				return;
			}
			dispositivos.put(t, propiedades("nombre", t, "estado", "no", "habilitado", "off", "conector",
					conectores.getProperty("modbus", ""), "littleEndian", "no", "invertirByte", "no", "escribirSimple",
					"no", "descripcion", "", "ip", "127.0.0.1", "puerto", "502", "t_muerto", "1000", "log", "",
					"version", "1.0", "notas", ""));
			responde(out, id, 0, 21, "Dispositivo " + t + " creado");
		}
		case 22 -> responde(out, id, 0, 22, elimina(dispositivos, t, "Dispositivo"));
		// Bases de datos
		case 24 -> responde(out, id, 0, 24, String.join(SEP, tiposBBDD));
		case 23 -> responde(out, id, 0, 23, lista(bbdd));
		case 25 -> {
			Properties p = lee(t.substring(c[0].length() + 2));
			renombra(bbdd, c[0], p);
			responde(out, id, 0, 25, "Base de datos " + p.getProperty("nombre") + " modificada");
		}
		case 26 -> {
			if (yaExiste(bbdd, t, out, id, UtilSSH.errorOpeCreaBBDD, 26, "Base de datos")) {
				return;
			}
			bbdd.put(t, nuevaBBDD(t));
			responde(out, id, 0, 26, "Base de datos " + t + " creada");
		}
		case 27 -> responde(out, id, 0, 27, elimina(bbdd, t, "Base de datos"));
		// Temporizadores
		case 28 -> responde(out, id, 0, 28, lista(timers));
		case 29 -> {
			Properties p = lee(t.substring(c[0].length() + 2));
			long ms = ((Long.parseLong(p.getProperty("horas", "0")) * 60 + Long.parseLong(p.getProperty("minutos", "0"))) * 60
					+ Long.parseLong(p.getProperty("segundos", "0"))) * 1000;
			p.setProperty("milisegundos", "" + ms);
			renombra(timers, c[0], p);
			responde(out, id, 0, 29, "Temporizador " + p.getProperty("nombre") + " modificado");
		}
		case 30 -> {
			if (yaExiste(timers, t, out, id, UtilSSH.errorCreaTimer, 30, "Temporizador")) {
				return;
			}
			timers.put(t, propiedades("nombre", t, "milisegundos", "1000", "habilitado", "no", "hiloUnico", "no",
					"segundos", "1", "minutos", "0", "horas", "0"));
			responde(out, id, 0, 30, "Temporizador " + t + " creado");
		}
		case 31 -> responde(out, id, 0, 31, elimina(timers, t, "Temporizador"));
		// Alarmas y reglas
		case 32 -> responde(out, id, 0, 32, alarmas.values().stream().map(ServidorSpgn::texto).collect(Collectors.joining(SEP)));
		case 33 -> {
			for (String r : c) {
				if (!r.isBlank()) {
					Properties p = lee(r);
					p.putIfAbsent("activa", "false");
					alarmas.put(Integer.valueOf(p.getProperty("id")), p);
				}
			}
			responde(out, id, 0, 33, "Alarmas guardadas");
		}
		case 47 -> responde(out, id, 0, 47, String.join(SEP, reglas));
		case 48 -> {
			reglas.clear();
			for (String r : c) {
				if (!r.isBlank()) {
					reglas.add(r + PROP + "FEULMOD=" + System.currentTimeMillis());
				}
			}
			responde(out, id, 0, 48, "Reglas guardadas");
		}
		// Correo
		case 36 -> responde(out, id, 0, 36, lista(correos));
		case 37 -> {
			if (yaExiste(correos, t, out, id, UtilSSH.errorCreaEmail, 37, "Cuenta")) {
				return;
			}
			correos.put(t, propiedades("id", t, "act", "false", "desc", "", "usu", "", "pwd", "", "srv", "", "pto",
					"587", "sgs", "NO", "aut", "false", "log", "", "error", "false"));
			responde(out, id, 0, 37, "Cuenta " + t + " creada");
		}
		case 38 -> {
			String[] f = t.split("','", -1);
			Properties p = correos.remove(f[0]);
			String[] claves = { "id", "desc", "usu", "pwd", "pto", "srv", "sgs", "act", "aut" };
			for (int i = 0; i < claves.length; i++) {
				if (!f[i + 1].equals("null")) {
					p.setProperty(claves[i], f[i + 1]);
				}
			}
			correos.put(p.getProperty("id"), p);
			responde(out, id, 0, 38, "Cuenta " + p.getProperty("id") + " modificada");
		}
		case 39 -> responde(out, id, 0, 39, elimina(correos, t, "Cuenta"));
		// Publicar
		case 41 -> responde(out, id, 0, 41, listaArchivos(publicados));
		case 42 -> {
			int[] sep = separadores(carga, 3);
			String nombre = new String(carga, 0, sep[0]);
			byte[] b = Arrays.copyOfRange(carga, sep[2] + 2, carga.length);
			boolean ok = String.valueOf(crc(b)).equals(new String(carga, sep[0] + 2, sep[1] - sep[0] - 2))
					&& String.valueOf(b.length).equals(new String(carga, sep[1] + 2, sep[2] - sep[1] - 2));
			if (!ok) {
				responde(out, id, 1, 42, "CRC o longitud incorrectos");
				return;
			}
			Path destino = publicados.resolve(nombre);
			if (Files.exists(destino)) {
				Files.move(destino, publicados.resolve("backup/" + nombre), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.write(destino, b);
			for (int pct : new int[] { 50, 100 }) {
				responde(out, id, 0, 43, ((char) 42 + SEP + pct).getBytes());
			}
			responde(out, id, 0, 42, nombre);
		}
		case 44 -> {
			Files.copy(publicados.resolve(c[0]), publicados.resolve(c[1]));
			responde(out, id, 0, 44, c[1]);
		}
		case 45 -> {
			Files.delete(publicados.resolve(t));
			responde(out, id, 0, 45, t);
		}
		case 46 -> {
			Files.move(publicados.resolve(c[0]), publicados.resolve(c[1]));
			responde(out, id, 0, 46, c[1]);
		}
		// Usuarios y login
		case 49 -> responde(out, id, 0, 49, usuarios.values().stream()
				.map(p -> Stream.of("USUARIO", "CLAVE", "COMENTARIO", "NIVEL", "MINUTOS", "PROTEGIDO", "FEULMOD")
						.map(k -> k + "=" + p.getProperty(k, "")).collect(Collectors.joining(PROP)))
				.collect(Collectors.joining(SEP)));
		case 50 -> {
			for (String r : c) {
				if (r.isBlank()) {
					continue;
				}
				Properties p = lee(r.replace(PROP, "\n"));
				Properties anterior = usuarios.get(p.getProperty("USUARIO"));
				if (p.getProperty("CLAVE", "null").equals("null")) {
					p.setProperty("CLAVE", anterior == null ? "" : anterior.getProperty("CLAVE"));
				}
				p.setProperty("FEULMOD", "" + System.currentTimeMillis());
				usuarios.put(p.getProperty("USUARIO"), p);
			}
			responde(out, id, 0, 50, "OK");
		}
		case 51 -> {
			usuarios.remove(t);
			responde(out, id, 0, 51, t);
		}
		case 52 -> {
			if (c.length >= 4 && c[0].equals(usuarioLogin) && c[1].equals(claveLogin) && !c[2].isEmpty()) {
				usuarioLogin = c[2];
				claveLogin = c[3];
				// el cambio termina la sesion: el cliente vuelve a entrar con el nuevo par
				out.close();
			} else {
				responde(out, id, 1, 52, "Usuario o clave incorrectos");
			}
		}
		// Logs
		case 53 -> responde(out, id, 0, 53, listaArchivos(logs));
		case 54 -> {
			List<String> lineas = Files.readAllLines(logs.resolve(c[0]));
			int n = Integer.parseInt(c[1]);
			responde(out, id, 0, 54, String.join("\n", lineas.subList(Math.max(0, lineas.size() - n), lineas.size())));
		}
		case 55 -> {
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.write((t + SEP).getBytes());
			r.write(Files.readAllBytes(logs.resolve(t)));
			responde(out, id, 0, 55, r.toByteArray());
		}
		case 56 -> {
			Files.write(logs.resolve(t), new byte[0]);
			responde(out, id, 0, 56, t);
		}
		default -> responde(out, id, UtilSSH.errorOperacionNoSoportada, op, "");
		}
	}

	/** Las tags se guardan con sus claves del formulario mas el valor y la fiabilidad */
	String guardaTag(Properties p) {
		String dir = p.getProperty("directorio");
		String ruta = dir + "/" + p.getProperty("nombre");
		for (int i = dir.indexOf('/'); i >= 0; i = dir.indexOf('/', i + 1)) {
			directorios.add(dir.substring(0, i));
		}
		directorios.add(dir);
		Properties anterior = tags.get(ruta);
		p.putIfAbsent("valor", anterior == null ? "0" : anterior.getProperty("valor"));
		p.putIfAbsent("fiabilidad", "100");
		p.putIfAbsent("dispositivo", "local");
		tags.put(ruta, p);
		return ruta;
	}

	static Properties leeTag(String[] campos, int desde) {
		Properties p = new Properties();
		for (int i = desde; i < campos.length; i++) {
			String[] kv = campos[i].split(PROP, 2);
			p.setProperty(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return p;
	}

	static int tipo(Properties p) {
		String nombre = p.getProperty("tipo", "");
		for (int i = 0; i < 18; i++) {
			if (UtilTag.getNombreTipoDato(i).equalsIgnoreCase(nombre)) {
				return i;
			}
		}
		return 0;
	}

	/** Carga de un CSV de tags, validado con TagCSV; con sobrescribir false solo entran las nuevas */
	String cargaCSV(boolean sobrescribir, String contenido) {
		TagCSV csv = new TagCSV(contenido);
		csv.valida();
		if (csv.isErroneo()) {
			return "CSV no cargado:\n" + String.join("\n", csv.getErrores());
		}
		int cargadas = 0;
		String[] lineas = contenido.split("\r?\n");
		for (int i = 1; i < lineas.length; i++) {
			if (lineas[i].isBlank()) {
				continue;
			}
			String[] col = Arrays.copyOf(lineas[i].split(";"), clavesTag.length);
			Properties p = new Properties();
			for (int j = 0; j < clavesTag.length; j++) {
				String v = col[j] == null ? "" : col[j].trim();
				// las casillas se guardan como en el alta (op 12): true o false
				p.setProperty(clavesTag[j], casillas.contains(clavesTag[j]) ? "" + (v.equals("si") || v.equals("true")) : v);
			}
			if (sobrescribir || !tags.containsKey(p.getProperty("directorio") + "/" + p.getProperty("nombre"))) {
				guardaTag(p);
				cargadas++;
			}
		}
		return "CSV cargado: " + cargadas + " tags";
	}

	static Properties nuevaBBDD(String nombre) {
		return propiedades("nombre", nombre, "conectado", "no", "tipo", "MySQL", "registro", "false",
				"tiempoDatosHistoricos", "60", "tiempoDatosActuales", "1", "descripcion", "", "host", "127.0.0.1",
				"puerto", "3306", "usuario", "", "clave", "", "log", "", "driver", "", "cadenaConexion", "");
	}

	/** Guarda p con su nombre; si cambio, quita la entrada del nombre anterior */
	static void renombra(Map<String, Properties> mapa, String actual, Properties p, String... ocultas) {
		String anterior = p.getProperty("nombreAnterior", actual);
		for (String k : ocultas) {
			p.remove(k);
		}
		mapa.remove(anterior);
		mapa.remove(actual);
		mapa.put(p.getProperty("nombre"), p);
	}

	/** Un alta con un nombre que ya existe se rechaza con el error de esa alta y deja el existente igual */
	static boolean yaExiste(Map<String, Properties> mapa, String nombre, OutputStream out, byte id, int error, int op,
			String que) throws IOException {
		if (mapa.containsKey(nombre)) {
			responde(out, id, error, op, que + " " + nombre + " ya existe");
		}
		return mapa.containsKey(nombre);
	}

	static String elimina(Map<String, Properties> mapa, String nombre, String que) {
		return que + " " + nombre + (mapa.remove(nombre) != null ? " eliminado" : " no existe");
	}

	static String lista(Map<String, Properties> mapa) {
		return mapa.values().stream().map(ServidorSpgn::texto).collect(Collectors.joining(SEP));
	}

	static String listaArchivos(Path dir) throws IOException {
		try (Stream<Path> st = Files.walk(dir)) {
			return st.filter(Files::isRegularFile).map(p -> {
				try {
					return dir.relativize(p).toString().replace('\\', '/') + PROP + Files.size(p) + PROP
							+ Files.getLastModifiedTime(p).toMillis();
				} catch (IOException e) {
					return "";
				}
			}).collect(Collectors.joining(SEP));
		}
	}

	Path modulo(String ruta) {
		return modulos.resolve(ruta.substring("modulos/".length()));
	}

	static long crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return c.getValue();
	}

	/** Posiciones de los n primeros "::" de los datos */
	static int[] separadores(byte[] d, int n) {
		int[] r = new int[n];
		for (int i = 0, k = 0; k < n && i < d.length - 1; i++) {
			if (d[i] == ':' && d[i + 1] == ':') {
				r[k++] = i;
				i++;
			}
		}
		return r;
	}

	static Properties propiedades(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2) {
			p.setProperty(kv[i], kv[i + 1]);
		}
		return p;
	}

	static Properties lee(String texto) throws IOException {
		Properties p = new Properties();
		p.load(new StringReader(texto));
		return p;
	}

	static String texto(Properties p) {
		StringWriter w = new StringWriter();
		try {
			p.store(w, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return w.toString();
	}

	/** Respuestas que el cliente necesita en orden: da tiempo a que se atienda la primera */
	static void pausa() {
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	void log(String texto) throws IOException {
		Files.writeString(logs.resolve("spgn.log"), java.time.LocalDateTime.now() + " " + texto + "\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

}
