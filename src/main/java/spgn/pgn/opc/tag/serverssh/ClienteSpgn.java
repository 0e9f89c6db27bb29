/*
 * Keeps a TLS connection to a SCADA server open on request, splits the incoming byte stream into
 * frames and updates the navigator's models and editors from each response. The thread's run loop
 * polls the navigator's keyOrdenConectar state. When that order is set, conumicando resolves the
 * host, connects, sends the login greeting and reads frames until the stream fails, and the order
 * is then cleared. A second thread in vigilaOrden closes the socket once the order is cleared, and
 * resynchronises the views whenever the root's connected flag changes. Each complete frame is
 * handled on its own thread by atiendeMensaje, which routes responses by operation code, while
 * solicita and writeSaludo frame outgoing requests and queue them on the shared EmisorSSH.
 */
package spgn.pgn.opc.tag.serverssh;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import velvalix.clientes.Tags.UtilTag;
import velvalix.colores.Colores;
import velvalix.editors.modulos.Archivo;
import velvalix.editors.modulos.Directorio;
import velvalix.editors.modulos.Modulo;
import velvalix.editors.tags.DirectorioTag;
import velvalix.editors.tags.EditorTags;
import velvalix.editors.tags.Tag;
import velvalix.util.UtilPrint;
import velvalix.utilidades.Hora;
import velvalix.utilidades.UtilArray;
import velvalix.view.VistaNavegador;

/**
 * Several threads share the socket, its input stream, the transaction counter and the server
 * version: the connect loop in run, the watcher thread, the per-frame handler threads and any
 * callers of solicita.
 */
public class ClienteSpgn extends Thread {

	/**
	 * Transaction counter shared by writeSaludo and both solicita overloads; solicita wraps it
	 * back to 0 after 255 so the value fits the single id byte of a frame.
	 */
	int idTransaccion = 0;
	/**
	 * Tag paths reported as created by atiendeRespuestaCreaTag. The next tag listing expands the
	 * parent item of each matching path and removes it, so each path is expanded once. Access is
	 * synchronized on the set itself because frames are handled on separate threads.
	 */
	TreeSet<String> pathExpandir = new TreeSet<String>();
	/**
	 * Copy of keyOrdenConectar taken on each pass of run; vigilaOrden reads the navigator state
	 * directly instead.
	 */
	private boolean ordenConectar = false;
	private VistaNavegador navegador = null;
	private String hostScada;
	private InetAddress ipFinal = null;
	private Socket socket;
	private InputStream input;
	/**
	 * Default port, replaced by the keyPUERTO value at the start of every connection attempt.
	 */
	private int puerto = 1520;
	private EmisorSSH emisor;
	private ClienteSpgn3punto2 cli3punto2;
	/**
	 * Server version that gates operations above 40 in solicita; it is reset to 3.1 on each
	 * connect and on each disconnect, and raised through setVersionScada.
	 */
	private float versionScada = 3.1f;

	/**
	 * Starts the connect loop before emisor exists. run only reaches emisor after navegador has
	 * been set through setNavegador, and until then it just sleeps in 5 s steps. The emisor is
	 * created with the socket field, which is still null here; conumicando hands it the real
	 * socket before the greeting is sent.
	 */
	public ClienteSpgn() {
		super();
		start();
		Thread vigilante = new Thread() {
			public void run() {
				vigilaOrden();
			};
		};
		vigilante.start();
		emisor = new EmisorSSH(socket);
		cli3punto2=new ClienteSpgn3punto2(this);
	}

	/**
	 * Runs forever on its own thread, checking every 5 seconds. Clearing keyOrdenConectar closes
	 * the socket, which makes the blocking read in conumicando fail and ends its loop. The XOR
	 * test further down reruns the four view syncs on every change of the root's connected flag,
	 * in either direction, including changes made by the response handlers.
	 */
	protected void vigilaOrden() {
		boolean conectadoAnterior=false;
		while (true) {
			try {
				duerme(5000);
				if (navegador == null)
					continue;
				// A local that shadows the field of the same name.
				boolean ordenConectar = (boolean) navegador.getEstado("keyOrdenConectar");
				if (!ordenConectar && socket != null) {
					socket.close();
					versionScada = 3.1f;
					socket = null;
					input = null;
					putMensajeConexion("Solicitud de desconexion");
					if (navegador != null) {
						Directorio raiz = navegador.getRaizLocal();
						if (raiz.isConectado()) {
							raiz.setConectado(false);
							navegador.ejecutaGrafico(() -> {navegador.sincronizaModulos();});
							navegador.ejecutaGrafico(() -> {navegador.sincronizaTags();});
							navegador.ejecutaGrafico(() -> {navegador.sincronizaDispositivos();});
							navegador.ejecutaGrafico(() -> {navegador.sincronizaBBDD();});
						}
					}
				}
				if (navegador != null) {
					Directorio raiz = navegador.getRaizLocal();
					// Previous false and current true, or the reverse, gives true; two passes with
					// the same value give false, so the syncs run once per transition.
					if (raiz.isConectado() ^ conectadoAnterior) {
						navegador.ejecutaGrafico(() -> {navegador.sincronizaModulos();});
						navegador.ejecutaGrafico(() -> {navegador.sincronizaTags();});
						navegador.ejecutaGrafico(() -> {navegador.sincronizaDispositivos();});
						navegador.ejecutaGrafico(() -> {navegador.sincronizaBBDD();});
					}
					conectadoAnterior=raiz.isConectado();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each pass with the order set blocks in conumicando for the whole session. When that call
	 * returns for any reason the order is cleared, so a new session starts only after the order is
	 * set again. keyEstadoCliente is 1 while connecting, 2 after a successful login (set in
	 * atiendeRespuestaOpeSaludo) and 0 otherwise.
	 */
	@Override
	public void run() {
		while (true) {
			if (navegador == null) {
				duerme(5000);
				continue;
			}

			ordenConectar = (boolean) navegador.getEstado("keyOrdenConectar");

			if (ordenConectar) {
				putMensajeConexion("Orden de conexion");
				navegador.putEstado("keyEstadoCliente", 1);
				conumicando();
				setDesconectar();
				navegador.putEstado("keyEstadoCliente", 0);
			} else {
				navegador.putEstado("keyEstadoCliente", 0);
				duerme(5000);
			}
		}
	}

	/**
	 * Resolves keyIP, picks an address, opens the TLS socket, sends the greeting, then reads
	 * frames until the stream ends or fails. The try-with-resources blocks close the stream and
	 * the socket when it returns.
	 */
	public void conumicando() {
		ipFinal = null;
		try {
			hostScada = (String) navegador.getEstado("keyIP");
			if (hostScada == null) {
				hostScada = (String) navegador.getEstado("keyIP");
			}
			puerto = Integer.parseInt((String) navegador.getEstado("keyPUERTO"));
			// Addresses are tried in order with a 1 s reachability test and the first reachable
			// one is kept. If none answers, ipFinal is left at the last address tried and the
			// connection is still attempted with it.
			InetAddress[] address = Inet6Address.getAllByName(hostScada);
			for (int i = 0; i < address.length; i++) {
				ipFinal = address[i];
				System.out.println("intentando conectar con " + address[i].toString());
				setLog(address[i].toString());
				try {
					if (address[i].isReachable(1000)) {
						break;
					}
				} catch (IOException e) {
					System.out.println("La direccion " + address[i].toString() + " no es alcanzable");
					if (navegador != null) {
						Directorio raiz = navegador.getRaizLocal();
						raiz.setConectado(false);
					}
				}
			}
		} catch (UnknownHostException e1) {
			System.err.println(e1.toString() + "  -->  " + e1.getMessage());
			setLog(e1.getMessage());
			duerme(5000);
			if (navegador != null) {
				Directorio raiz = navegador.getRaizLocal();
				raiz.setConectado(false);
			}
			return;
		}

		System.err.println("pongo la version del scada a la 3.1 de nuevo");
		// Every new session starts at 3.1, so operations above 40 stay blocked in solicita until a
		// newer version is set through setVersionScada.
		versionScada = 3.1f;
		try (Socket socketBucle = getSocketCifrado();) {
			if (socketBucle == null) {
				putMensajeConexion("Desconectando");
				return;
			}
			try (InputStream inServer = socketBucle.getInputStream();) {
				putMensajeConexion("Conectando, enviando saludo");
				// The socket, its stream and the emisor are set before the greeting is written,
				// because writeSaludo sends through the emisor and vigilaOrden closes this socket
				// field to end the session.
				socket = socketBucle;
				emisor.setSocket(socket);
				System.out.println(socket.toString());
				input = inServer;
				writeSaludo();
				navegador.putEstado("keyEstadoCliente", 1);
				// Bytes received but not yet consumed. A frame is the header, then a 4-byte
				// big-endian length, then that many payload bytes; a read may end anywhere inside
				// a frame.
				byte[] acumulado = new byte[0];
				while (true) {
					setLog(getIpFinal());
					try {
						byte[] buffer = new byte[1024];
						int leidos = input.read(buffer, 0, buffer.length);
						// read returns -1 at end of stream; turning that into an IOException sends
						// it through the same disconnect path as a read error.
						if (leidos < 0) {
							throw new IOException("Servidor Cerrado");
						}
						acumulado = UtilArray.addAll(acumulado, Arrays.copyOf(buffer, leidos));
						// Resynchronisation: when isCabeceraSPGN rejects the buffer, the header's
						// first byte is searched for. A hit at 0 in a buffer at least as long as
						// the header is not a real header, so the search restarts at 1. No hit
						// discards everything, a hit still at 0 means more bytes are needed, and
						// any other hit drops the bytes before it; a candidate at index 7 leaves
						// the buffer starting at its former byte 7.
						if (!UtilSSH.isCabeceraSPGN(acumulado)) {
							int primerEncuentro = searchByte(acumulado, 0, UtilSSH.cabecera[0]);
							if (primerEncuentro == 0 && acumulado.length >= UtilSSH.cabecera.length)
								primerEncuentro = searchByte(acumulado, 1, UtilSSH.cabecera[0]);
							if (primerEncuentro == -1) {
								acumulado = new byte[0];
								continue;
							}
							if (primerEncuentro == 0)
								continue;
							acumulado = Arrays.copyOfRange(acumulado, primerEncuentro, acumulado.length);
							continue;
						}

						// When errorDobleCabecera reports a repeated header, the first
						// header-length bytes are dropped before the length field is read.
						if (UtilSSH.errorDobleCabecera(acumulado))
							acumulado = Arrays.copyOfRange(acumulado, UtilSSH.cabecera.length, acumulado.length);

						// Waits until the 4 length bytes after the header have arrived.
						if (acumulado.length < UtilSSH.cabecera.length + 4)
							continue;

						byte[] bCant = Arrays.copyOfRange(acumulado, UtilSSH.cabecera.length,
								UtilSSH.cabecera.length + 4);
						// ByteBuffer reads big-endian by default, so the bytes 00 00 01 02 give a
						// payload length of 258.
						int cantidad = ByteBuffer.wrap(bCant).getInt();
						if (cantidad >= 1392529408)
							System.out.println("**************************  " + UtilPrint.imprimeArray(acumulado));
						// The whole payload must be buffered: with a header of H bytes and a
						// length of 258, H + 4 + 258 bytes are needed before the frame is cut out.
						if (acumulado.length < (UtilSSH.cabecera.length + 4 + cantidad))
							continue;

						byte[] datos = Arrays.copyOfRange(acumulado, UtilSSH.cabecera.length + 4,
								UtilSSH.cabecera.length + 4 + cantidad);
						// Bytes after the frame stay in acumulado as the start of the next one.
						acumulado = Arrays.copyOfRange(acumulado, UtilSSH.cabecera.length + 4 + cantidad,
								acumulado.length);
						// cada mensaje completo se atiende en su propio hilo
						Thread t = new Thread() {
							public void run() {
								atiendeMensaje(datos);
							};
						};
						// Handlers therefore run at the same time and may finish out of order,
						// which is why shared state such as pathExpandir is synchronized.
						t.start();
					} catch (IOException e2) {
						setLog(e2.getMessage());
						putMensajeConexion(e2.getMessage());
						if (navegador != null) {
							Directorio raiz = navegador.getRaizLocal();
							raiz.setConectado(false);
						}
						break;
					} catch (NullPointerException e3) {
						if (input != null) {
							setLog(e3.getMessage());
						}
						if (navegador != null) {
							Directorio raiz = navegador.getRaizLocal();
							raiz.setConectado(false);
						}
						e3.printStackTrace();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				setLog(e.getMessage());
			}
		} catch (UnknownHostException uhe) {
			duerme(5000);
			if (socket != null)
				if (!socket.isClosed()) {
					try {
						socket.close();
					} catch (IOException e) {
						setLog(e.getMessage());
						e.printStackTrace();
					}
				}
			socket = null;
			setLog(uhe.getMessage());
		} catch (IOException ie) {
			duerme(5000);
			if (socket != null)
				if (!socket.isClosed()) {
					try {
						socket.close();
					} catch (IOException e) {
						setLog(e.getMessage());
						e.printStackTrace();
					}
				}
			socket = null;
		}
	}

	/**
	 * Payload byte 0 is the frame type (0 request, 1 response) and byte 1 is the transaction id.
	 * An unknown type is reported in the connection log; a payload too short for these reads ends
	 * in the generic catch and is only printed.
	 */
	protected void atiendeMensaje(byte[] datos) {
		byte idTransaccion = 0, tipoSolicitud;
		try {
			tipoSolicitud = datos[0];
			idTransaccion = datos[1];
			switch (tipoSolicitud) {
			case 0:
				// Requests from the server are accepted, but atiendeSolicitud does nothing with
				// them.
				atiendeSolicitud(datos, idTransaccion);
				break;
			case 1:
				atiendeRespuesta(datos, idTransaccion);
				break;
			default:
				throw new IllegalArgumentException("valor inexperado en tipo Solicitud ");
			}
		} 
		catch (IllegalArgumentException iae) {
			putMensajeConexion(iae.getMessage());
		} 
		catch (Exception ioob) {
			ioob.printStackTrace();
		}
	}

	/**
	 * Prepends a [time, text] pair to the Vector kept under keyMsgConexion, so the newest message
	 * comes first; Vector's own locking lets handler threads call this at the same time. Without a
	 * navigator or that vector, the resulting exception is only printed.
	 */
	public void putMensajeConexion(String message) {
		try {
			@SuppressWarnings("unchecked")
			Vector<String[]> h = (Vector<String[]>) getNavegador().getEstado("keyMsgConexion");
			String[] nuevo = new String[] { Hora.ahora(), message };
			h.add(0, nuevo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * In a response payload, byte 2 is the error code, byte 3 the operation and the body starts at
	 * byte 4. The error code is only logged here, and each handler decides whether to stop on it.
	 * Operations not listed go to cli3punto2. A garbage collection is requested after dispatch,
	 * except for the null operation, which returns first.
	 */
	private void atiendeRespuesta(byte[] datos, byte idTransaccion) {
		byte valorRespuesta = datos[2];
		isError(valorRespuesta);
		byte operacion = 0;
		try {
			operacion = datos[3];
			switch (operacion) {
			case UtilSSH.opeNull:
				atiendeRespuestaOpeNula(datos);
				return;
			case UtilSSH.opeSaludo:
				atiendeRespuestaOpeSaludo(datos);
				break;
			case UtilSSH.opeListaArchivos:
				atiendeRespuestaListadoArchivos(datos);
				break;
			case UtilSSH.opeDescargaArchivo:
				atiendeRespuestaDescargaArchivo(datos);
				break;
			case UtilSSH.opeCargaArchivo:
				atiendeRespuestaCargaArchivo(datos);
				break;
			// A cleared file is handled first as a deletion and then as a module reload report.
			case UtilSSH.opeLimpiaArchivo:
				atiendeRespuestaLimpiaArchivo(datos);
				atiendeRespuestaRecargaModulos(datos);
				break;
			case UtilSSH.opeRecargaModulos:
				atiendeRespuestaRecargaModulos(datos);
				break;
			case UtilSSH.opeListaTags:
				atiendeRespuestaListaTags(datos);
				break;
			case UtilSSH.opeListaDirectoriosTags:
				atiendeRespuestaListaDirectoriosTags(datos);
				break;
			case UtilSSH.opeGetDetalleTag:
				atiendeRespuestaGetDetalleTag(datos);
				break;
			case UtilSSH.opeModificaTag:
				atiendeRespuestaModificaTag(datos);
				break;
			case UtilSSH.opeCreaTag:
				atiendeRespuestaCreaTag(datos);
				break;
			case UtilSSH.opeEliminaTag:
				atiendeRespuestaEliminaTag(datos);
				break;
			case UtilSSH.opeEliminaDir:
				atiendeRespuestaEliminaDir(datos);
				break;
			case UtilSSH.opeGetCSVDirectorio:
				atiendeRespuestaGetCSVDirectorio(datos);
				break;
			case UtilSSH.opeCargaCSV:
				atiendeRespuestaCaragaCSV(datos);
				break;
			case UtilSSH.opeListaDispositivos:
				atiendeRespuestaListaDispositivos(datos);
				break;
			case UtilSSH.opeListaConectoresDispositivos:
				atiendeRespuestaListaConectoresDispositivos(datos);
				break;
			case UtilSSH.opeRecargaConectoresDispositivos:
				atiendeRespuestaRecargaConectoresDispositivos(datos);
				break;
			case UtilSSH.opeModificaDispositivo:
				atiendeRespuestaModificaDispositivos(datos);
				break;
			case UtilSSH.opeCreaDispositivo:
				atiendeRespuestaCreaDispositivo(datos);
				break;
			case UtilSSH.opeEliminaDispositivo:
				atiendeRespuestaEliminaDispositivo(datos);
				break;
			case UtilSSH.opeListaBBDD:
				atiendeRespuestaListaBBDD(datos);
				break;
			case UtilSSH.opeListaConectoresBBDD:
				atiendeRespuestaListaConectoresBBDD(datos);
				break;
			case UtilSSH.opeModificaBBDD:
				atiendeRespuestaModificaBBDD(datos);
				break;
			case UtilSSH.opeCreaBBDD:
				atiendeRespuestaCreaBBDD(datos);
				break;
			case UtilSSH.opeEliminaBBDD:
				atiendeRespuestaEliminaBBDD(datos);
				break;
			case UtilSSH.opeListaTimer:
				atiendeRespuestaListaTimer(datos);
				break;
			case UtilSSH.opeModificaTimer:
				atiendeRespuestaModificaTimer(datos);
				break;
			case UtilSSH.opeCreaTimer:
				atiendeRespuestaCreaTimer(datos);
				break;
			case UtilSSH.opeEliminaTimer:
				atiendeRespuestaEliminaTimer(datos);
				break;
			case UtilSSH.opeListaAlarmas:
				atiendeRespuestaListaAlarmas(datos);
				break;
			case UtilSSH.opeModificaAlarmas:
				atiendeRespuestaModificaAlarmas(datos);
				break;
			case UtilSSH.opeCreaAlarma:
				atiendeRespuestaCreaAlarma(datos);
				break;
			case UtilSSH.opeEliminaAlarma:
				atiendeRespuestaEliminaAlarma(datos);
				break;
			case UtilSSH.opeListaEmail:
				atiendeRespuestaListaEmail(datos);
				break;
			case UtilSSH.opeCreaEmail:
				atiendeRespuestaCreaEmail(datos);
				break;
			case UtilSSH.opeModificaEmail:
				atiendeRespuestaModificaEmail(datos);
				break;
			case UtilSSH.opeEliminaEmail:
				atiendeRespuestaEliminaEmail(datos);
				break;
			default:
				cli3punto2.atiendeRespuesta(datos,idTransaccion);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();
	}

	/**
	 * The delete, modify and create replies for mail accounts all go to atiendeRespuestaEmail,
	 * which re-enables the mail editor and shows the server's text.
	 */
	private void atiendeRespuestaEliminaEmail(byte[] datos) {
		atiendeRespuestaEmail(datos);
	}

	private void atiendeRespuestaModificaEmail(byte[] datos) {
		atiendeRespuestaEmail(datos);
	}

	private void atiendeRespuestaCreaEmail(byte[] datos) {
		atiendeRespuestaEmail(datos);
	}

	// las altas, cambios y bajas de correo desactivan el arbol hasta que llega la respuesta
	private void atiendeRespuestaEmail(byte[] datos) {
		// The body is decoded with the platform default charset, as in the other handlers, and is
		// shown even when the error code is nonzero.
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorCorreo().setEnableControl(true);
			MessageBox mb = new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage(respuesta);
			mb.open();
		});
	}

	/**
	 * The body holds account records separated by "::", each in Properties text form (key=value
	 * lines). Each record is loaded on this thread and handed to the mail editor in its own GUI
	 * task.
	 */
	private void atiendeRespuestaListaEmail(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos,4,datos.length));
		for(String s:respuesta.split("::")) {
			try (StringReader sr=new StringReader(s)){
				Properties p= new Properties();
				p.load(sr);
				sr.close();
				navegador.ejecutaGrafico(() -> { 
					navegador.getEditorCorreo().setEnableControl(true);
					navegador.getEditorCorreo().setItemtoCuenta(p);});
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Alarm deletion replies are dispatched here and produce no action.
	 */
	private void atiendeRespuestaEliminaAlarma(byte[] datos) {
	}

	/**
	 * Shows the server's reply text in a message box after the editor's controls are re-enabled.
	 */
	private void atiendeRespuestaCreaAlarma(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorDispositivos().setEnableControl(true);
			this.navegador.getEditorDispositivos().setEnableControl(true);
			MessageBox mb = new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage(respuesta);
			mb.open();
		});
	}

	private void atiendeRespuestaModificaAlarmas(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		// el editor de alarmas vacia la tabla al guardar: se vuelve a pedir la lista
		solicita(UtilSSH.opeListaAlarmas, null);
		this.navegador.ejecutaGrafico(()->{
			MessageBox mb = new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage(respuesta);
			mb.open();
		});
	}

	/**
	 * Loads each non-empty "::" record as Properties into the alarm editor inside a single GUI
	 * task, then marks the alarm list as not dirty.
	 */
	private void atiendeRespuestaListaAlarmas(byte[] datos) {
		isError(datos[2]);
		String respuesta = new String(Arrays.copyOfRange(datos, 4, datos.length));
		this.navegador.ejecutaGrafico(()->{
			for (String s:respuesta.split("::")) {
				if(s!=null&&!s.isEmpty()) {
					Properties p= new Properties();
					try (StringReader sr=new StringReader(s)){
						p.load(sr);
						sr.close();
						this.navegador.getEditorAlarmas().setItemtoAlarma(p);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			this.navegador.getEditorAlarmas().setDirtyAlarmas(false);
		});
	}

	/**
	 * The delete, create and modify replies for timers behave alike: the timer editor's controls
	 * are re-enabled and the server's text is shown.
	 */
	private void atiendeRespuestaEliminaTimer(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorTemporizadores().setEnableControl(true);
			this.navegador.getEditorTemporizadores().setEnableControl(true);
			MessageBox mb = new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage(respuesta);
			mb.open();
		});
	}

	private void atiendeRespuestaCreaTimer(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorTemporizadores().setEnableControl(true);
			this.navegador.getEditorTemporizadores().setEnableControl(true);
			MessageBox mb = new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage(respuesta);
			mb.open();
		});
	}

	private void atiendeRespuestaModificaTimer(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorTemporizadores().setEnableControl(true);
			this.navegador.getEditorTemporizadores().setEnableControl(true);
			MessageBox mb = new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage(respuesta);
			mb.open();
		});
	}

	/**
	 * The trimmed body is split on "::". Empty records are skipped, and the others are loaded as
	 * Properties into the timer editor in one GUI task.
	 */
	private void atiendeRespuestaListaTimer(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		String[] conexiones = respuesta.trim().split("::");
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorTemporizadores().setEnableControl(true);
			for (String c : conexiones) {
				if(c!=null){
					try (StringReader sr = new StringReader(c);){
						if (c == null || c.isEmpty())
							continue;
						Properties p = new Properties();
						p.load(sr);
						this.navegador.getEditorTemporizadores().setItemToTimer(p);
					}catch (IOException io) {
						io.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * The delete, create and modify replies for databases behave alike: the database editor's
	 * controls are re-enabled and the server's text is shown.
	 */
	private void atiendeRespuestaEliminaBBDD(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorBBDD().setEnableControl(true);
			this.navegador.getEditorBBDD().setEnableControl(true);
			MessageBox mb = new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage(respuesta);
			mb.open();
		});
	}

	private void atiendeRespuestaCreaBBDD(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorBBDD().setEnableControl(true);
			this.navegador.getEditorBBDD().setEnableControl(true);
			MessageBox mb = new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage(respuesta);
			mb.open();
		});
	}

	private void atiendeRespuestaModificaBBDD(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorBBDD().setEnableControl(true);
			this.navegador.getEditorBBDD().setEnableControl(true);
			MessageBox mb = new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage(respuesta);
			mb.open();
		});
	}

	/**
	 * The raw body string is passed to the database editor as its connector list.
	 */
	private void atiendeRespuestaListaConectoresBBDD(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorBBDD().setConectores(respuesta);
		});
	}

	/**
	 * Every "::" record, empty ones included, is loaded as Properties and added to the database
	 * editor in one GUI task.
	 */
	private void atiendeRespuestaListaBBDD(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		String[] conexiones = respuesta.trim().split("::");
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorBBDD().setEnableControl(true);
			for (String c : conexiones) {
				if(c!=null){
					try (StringReader sr = new StringReader(c);){
						Properties p = new Properties();
						p.load(sr);
						this.navegador.getEditorBBDD().setItemToBBDD(p);
					}catch (IOException io) {
						io.printStackTrace();
					}
				}
			}
		});
	}

	private void atiendeRespuestaEliminaDispositivo(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorDispositivos().setEnableControl(true);
			this.navegador.getEditorDispositivos().setEnableControl(true);
			MessageBox mb = new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage(respuesta);
			mb.open();
		});
	}

	private void atiendeRespuestaCreaDispositivo(byte[] datos) {
		isError(datos[2]);
		String respuesta=new String(Arrays.copyOfRange(datos, 4, datos.length));
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorDispositivos().setEnableControl(true);
			this.navegador.getEditorDispositivos().setEnableControl(true);
			MessageBox mb = new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage(respuesta);
			mb.open();
		});
	}

	/**
	 * A nonzero error code stops here, so only the connection log shows the code and the
	 * confirmation dialog is not opened.
	 */
	private void atiendeRespuestaModificaDispositivos(byte[] datos) {
		if(isError(datos[2]))return;
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorDispositivos().setEnableControl(true);
			MessageBox mb = new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage("DISPOSITIVO MODIFICADO CORRECTAMENTE");
			mb.open();
		});
	}

	private void atiendeRespuestaRecargaConectoresDispositivos(byte[] datos) {
		if(isError(datos[2]))return;
		this.navegador.ejecutaGrafico(()->{
			this.navegador.getEditorDispositivos().setEnableControl(true);
			MessageBox mb = new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage("CONECTORES CARGADOS CORRECTAMENTE");
			mb.open();
		});
	}

	/**
	 * The whole body is a single Properties document, and it reaches the device editor from this
	 * handler thread rather than through ejecutaGrafico.
	 */
	private void atiendeRespuestaListaConectoresDispositivos(byte[] datos) {
		if(isError(datos[2]))return;
		String ctnd=new String(Arrays.copyOfRange(datos, 4, datos.length));
		try(StringReader sR=new StringReader(ctnd);){
			Properties p=new Properties();
			p.load(sR);
			this.navegador.getEditorDispositivos().setConectores(p);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each "::" record becomes one device, handed to the device editor in its own GUI task.
	 */
	private void atiendeRespuestaListaDispositivos(byte[] datos) {
		if(isError(datos[2]))return;
		String ctnd=new String(Arrays.copyOfRange(datos, 4, datos.length));
		String[] dispS=ctnd.split("::");
		for(String dis:dispS) {
			try(StringReader sR=new StringReader(dis);){
				Properties p=new Properties();
				p.load(sR);
				this.navegador.ejecutaGrafico(()->{
					this.navegador.getEditorDispositivos().setEnableControl(true);
					this.navegador.getEditorDispositivos().setItemToDispositivo(p);
				});
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The error code is not checked, so the server's reply is shown whatever its value.
	 */
	private void atiendeRespuestaCaragaCSV(byte[] datos) {
		String mensaje=new String(Arrays.copyOfRange(datos, 4, datos.length));
		this.navegador.ejecutaGrafico(()->{
			MessageBox mb= new MessageBox(this.navegador.getParent().getShell());
			mb.setMessage(mensaje);
			mb.open();
		});
	}

	/**
	 * Asks on the GUI thread where to save the directory's CSV. Cancelling the dialog or refusing
	 * to overwrite an existing file drops the data; otherwise the body bytes are written
	 * unchanged.
	 */
	private void atiendeRespuestaGetCSVDirectorio(byte[] datos) {
		if(isError(datos[2]))return;
		VistaNavegador navegador = getNavegador();
		navegador.ejecutaGrafico(()->{
			Shell s=navegador.getParent().getShell();
			FileDialog fd=new FileDialog(s, SWT.SAVE);
			fd.setFilterExtensions(new String[] {"*.csv"});
			String path = fd.open();
			if(path==null)return;
			File f=new File(path);
			if(f.exists()) {
				MessageBox mb=new MessageBox(s,SWT.NO|SWT.YES);
				mb.setMessage("El archivo ya existe, quieres sobreescribirlo ");
				int opcion = mb.open();
				if(opcion!=SWT.YES) return;
			}
			try(FileOutputStream os=new FileOutputStream(f);){
				os.write(Arrays.copyOfRange(datos,4, datos.length));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		});
	}

	/**
	 * Queues a status line, then refreshes the tag tree through listenerSincronizaTags.
	 * EliminaTag, CreaTag and ModificaTag follow the same pattern.
	 */
	private void atiendeRespuestaEliminaDir(byte[] datos) {
		try {
			if (isError(datos[2]))
				return;
			String path = new String(Arrays.copyOfRange(datos, 4, datos.length)).trim();
			navegador.ejecutaGrafico(() -> {
				navegador.getEditorTags().setTextoEstado("Directorio (" + path + ") eliminado", Colores.cAzulCeleste);
			});
			navegador.getEditorTags().listenerSincronizaTags();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void atiendeRespuestaEliminaTag(byte[] datos) {
		try {
			if (isError(datos[2]))
				return;
			String path = new String(Arrays.copyOfRange(datos, 4, datos.length)).trim();
			navegador.ejecutaGrafico(() -> {
				navegador.getEditorTags().setTextoEstado("Tag (" + path + ") eliminada", Colores.cAzulCeleste);
			});
			navegador.getEditorTags().listenerSincronizaTags();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void atiendeRespuestaCreaTag(byte[] datos) {
		try {
			if (isError(datos[2]))
				return;
			String path = new String(Arrays.copyOfRange(datos, 4, datos.length)).trim();
			// Remembers the path so that the tag listing that follows expands the new tag's parent
			// item.
			synchronized (pathExpandir) {
				pathExpandir.add(path.trim());
			}
			navegador.ejecutaGrafico(() -> {
				navegador.getEditorTags().setTextoEstado("Tag (" + path + ") creada", Colores.cAzulCeleste);
			});
			navegador.getEditorTags().listenerSincronizaTags();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void atiendeRespuestaModificaTag(byte[] datos) {
		try {
			if (isError(datos[2]))
				return;
			String path = new String(Arrays.copyOfRange(datos, 4, datos.length)).trim();
			navegador.ejecutaGrafico(() -> {
				navegador.getEditorTags().setTextoEstado("Tag (" + path + ") modificada", Colores.cAzulCeleste);
			});
			navegador.getEditorTags().listenerSincronizaTags();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The body is the tag path followed by "::"-separated key%%value pairs. A pair with no %%
	 * stores an empty value, and one with more than one %% is ignored. For
	 * "a/b/t1::tipo%%3::desc", tag a/b/t1 gets tipo=3 and desc="".
	 */
	private void atiendeRespuestaGetDetalleTag(byte[] datos) {
		try {
			if (isError(datos[2]))
				return;
			String[] detalle = (new String(Arrays.copyOfRange(datos, 4, datos.length))).split("::");
			Tag t = navegador.getRaizDirTag().creaTag(detalle[0].split("/"));
			for (int i = 1; i < detalle.length; i++) {
				String[] parametros = detalle[i].split("%%");
				if (parametros.length == 2)
					t.getProperties().put(parametros[0], parametros[1]);
				else if (parametros.length == 1)
					t.getProperties().put(parametros[0], "");
			}
			navegador.ejecutaGrafico(() -> {
				navegador.getEditorTags().cargaDetalleTag(t);
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each "::" record is path%%type%%value%%reliability%%writable, with an optional sixth device
	 * field that defaults to "?". A record with fewer than five fields fails on its own and the
	 * rest are still shown. Model tags and tree items are built in one GUI task, and the last-sync
	 * time is stamped in a second task queued after it.
	 */
	private void atiendeRespuestaListaTags(byte[] datos) {
		if (isError(datos[2]))
			return;
		String msg = new String(Arrays.copyOfRange(datos, 4, datos.length));
		String[] dirs = msg.split("::");
		DirectorioTag raiz = navegador.getRaizDirTag();
		EditorTags eT = navegador.getEditorTags();

		navegador.ejecutaGrafico(() -> {
			TreeItem tIRaiz = eT.getRaiz();
			// Without a root item the whole listing is dropped.
			if (tIRaiz == null)
				return;
			for (String dir : dirs) {
				try {
					String[] terna = dir.split("%%");
					String pathNew = terna[0];
					String tipo = terna[1];
					String valor = terna[2];
					String fiabilidad = terna[3];
					String escritura = terna[4];
					String disp = "?";

					if (terna.length > 5 && terna[5] != null)
						disp = terna[5];

					String[] path = pathNew.split("/");

					if (path.length > 0) {
						// Leading empty segments produced by a leading slash are removed, so
						// "/a/b" becomes [a, b].
						while (path[0].equals(""))
							path = Arrays.copyOfRange(path, 1, path.length);

						Tag tag = raiz.creaTag(path);
						TreeItem iTag = eT.creaItemTag(tIRaiz, path, 1);

						if (iTag != null) {

							iTag.setText(1, UtilTag.getNombreTipoDato(tipo));
							iTag.setText(2, fiabilidad);
							iTag.setText(3, valor);
							// Writable tags are drawn in the connected blue and read-only ones in
							// grey.
							if (escritura.equalsIgnoreCase("true"))
								iTag.setForeground(Colores.cAzulConectado);
							else
								iTag.setForeground(Colores.cGris03);

							// setFiablidad is called only when the reliability text parses as an
							// integer.
							try {
								Integer.parseInt(fiabilidad);
								eT.setFiablidad(iTag, tag, fiabilidad);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}

							iTag.setText(4, disp);

							// The match uses the path exactly as received, so a tag queued by
							// atiendeRespuestaCreaTag expands its parent only if the server lists
							// it with the same text.
							synchronized (pathExpandir) {
								if (pathExpandir.contains(pathNew)) {
									iTag.getParentItem().setExpanded(true);
									pathExpandir.remove(pathNew);
								}
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		navegador.ejecutaGrafico(() -> {
			navegador.getEditorTags().setFeulSinc(System.currentTimeMillis());
		});

	}

	/**
	 * Each "::" record is a directory path created in both the model and the tree. Empty paths are
	 * skipped, and a missing or disposed root item drops the listing.
	 */
	private void atiendeRespuestaListaDirectoriosTags(byte[] datos) {
		if (isError(datos[2]))
			return;
		String msg = new String(Arrays.copyOfRange(datos, 4, datos.length));
		String[] dirs = msg.split("::");
		DirectorioTag raiz = navegador.getRaizDirTag();
		EditorTags eT = navegador.getEditorTags();

		navegador.ejecutaGrafico(() -> {
			TreeItem tIRaiz = eT.getRaiz();
			if (tIRaiz == null || tIRaiz.isDisposed())
				return;

			for (String dir : dirs) {
				String[] path = dir.split("/");
				while (path.length > 0 && path[0].equals(""))
					path = Arrays.copyOfRange(path, 1, path.length);
				if (path.length == 0)
					continue;
				raiz.creaDir(path);
				eT.creaItemTag(tIRaiz, path, 0);
			}
		});
	}

	/**
	 * Body byte 4 equal to 1 means the reload succeeded; any other value is logged as an error.
	 */
	private void atiendeRespuestaRecargaModulos(byte[] datos) {
		if (isError(datos[2]))
			return;
		if (datos[4] == 1)
			putMensajeConexion(" RECARGA MODULOS ------------------------->  OK");
		else
			putMensajeConexion(" RECARGA MODULOS ------------------------------------------>  ERROR");
	}

	/**
	 * The body starts with the path, which ends at the first "::". The path is made relative by
	 * removing "<root name>/", so with a root named proy, "proy/modulos/a.jar" becomes
	 * modulos/a.jar. The module is removed from the model, its tree item is disposed on the GUI
	 * thread, and the progress bar advances by the local file size.
	 */
	private void atiendeRespuestaLimpiaArchivo(byte[] datos) {
		if (isError(datos[2]))
			return;
		int primerSeparador = searchCoincidencia(datos, "::".getBytes(), 0);
		String path = new String(Arrays.copyOfRange(datos, 4, primerSeparador));
		byte respuesta = datos[0];
		if (respuesta == 1) {
			// se ha limpiado correctamente el archivo
			Directorio raiz = navegador.getRaizLocal();
			String pathRel = path.substring((raiz.getName() + "/").length());
			Modulo m = raiz.getModulo(pathRel.split("/"));
			if (m != null) {
				String[] arrPath = pathRel.split("/");
				// se borra el modulo y su elemento en el arbol
				Modulo mDel = raiz.deleteModulo(arrPath);
				Tree arbol = navegador.getEditorModulos().getArbol();
				if (arbol != null) {
					navegador.ejecutaGrafico(() -> {
						TreeItem ti = raiz.getItemAbsoluto(arbol.getItem(0), arrPath);
						if (ti != null)
							ti.dispose();
					});
				}
				System.out.println("He eliminado " + mDel);
				File f = new File(m.getAbsolutePath());
				if (f.exists()) {
					navegador.sincroProgressBar(f.length());
				}
			}
		}
	}

	/**
	 * Creates the local module if it is missing, marks the uploaded file with state 3 in
	 * filesCargar under the full received path, and advances the progress bar by the local file
	 * length.
	 */
	private void atiendeRespuestaCargaArchivo(byte[] datos) {
		if (isError(datos[2]))
			return;
		int primerSeparador = searchCoincidencia(datos, "::".getBytes(), 0);
		String path = new String(Arrays.copyOfRange(datos, 4, primerSeparador));
		byte respuesta = datos[0];
		if (respuesta == 1) {
			// se ha cargado correctamente el archivo
			System.err.println("Cargado Correctamente el archivo " + path);
			Directorio raiz = navegador.getRaizLocal();
			String pathRel = path.substring((raiz.getName() + "/").length());
			Modulo m = raiz.getModulo(pathRel.split("/"));

			if (m == null) {
				m = raiz.creaModulo(pathRel.split("/"));
				if (m == null)
					return;
			}

			navegador.getEstado().getFilesCargar().put(path, 3);

			File f = new File(m.getAbsolutePath());
			if (f.exists())
				navegador.sincroProgressBar(f.length());
		}
	}

	/**
	 * Body layout is path::crc::field::content. The field between the second and third separators
	 * is not read, and content runs to the end, so "::" inside the file data is kept. The content
	 * replaces the local file, which is read back to compute its CRC32, and the length and both
	 * CRCs are stored on the Archivo. A write failure also sets state 3 in filesDescargar.
	 */
	private void atiendeRespuestaDescargaArchivo(byte[] datos) {

		try {
			isError(datos[2]);
			int primerSeparador = searchCoincidencia(datos, "::".getBytes(), 0);
			int segundoSeparador = searchCoincidencia(datos, "::".getBytes(),
					primerSeparador + "::".getBytes().length);
			int tercerSeparador = searchCoincidencia(datos, "::".getBytes(),
					segundoSeparador + "::".getBytes().length);
			String path = new String(Arrays.copyOfRange(datos, 4, primerSeparador));
			// The +2 skips the "::" separator itself.
			String crc = new String(Arrays.copyOfRange(datos, (primerSeparador + 2), (segundoSeparador)));
			// A non-numeric CRC ends the download in the outer catch before anything is written.
			long crcLong = Long.parseLong(crc);
			byte[] fDatos = Arrays.copyOfRange(datos, tercerSeparador + 2, datos.length);

			Directorio raiz = navegador.getRaizLocal();
			String pathRel = path.substring((raiz.getName() + "/").length());
			Modulo m = raiz.getModulo(pathRel.split("/"));

			if (m == null) {
				m = raiz.creaModulo(pathRel.split("/"));
				if (m == null)
					return;
			}
			String pathAbsoluto = m.getAbsolutePath();
			File fCrear = new File(pathAbsoluto);

			// Missing parent directories are created first so that FileOutputStream can open the
			// file.
			if (!fCrear.exists()) {

				File parent = fCrear.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				fCrear.createNewFile();
			}
			// The output stream is opened, truncating the file, before the input stream, and it is
			// closed before reading, so the read-back sees exactly the bytes just written.
			try (FileOutputStream os = new FileOutputStream(fCrear);) {
				try (FileInputStream is = new FileInputStream(fCrear)) {
					os.write(fDatos);
					os.close();
					byte[] b = new byte[(int) fCrear.length()];
					is.read(b);
					CRC32 c32 = new CRC32();
					c32.update(b);
					long crc32 = c32.getValue();
					is.close();
					if (m instanceof Archivo) {
						((Archivo) m).setLenghtLocal(fCrear.length());
						((Archivo) m).setCrcLocal(crc32);
						((Archivo) m).setCrcServer(crcLong);

						navegador.sincroProgressBar(fCrear.length());
						navegador.getEstado().getFilesDescargar().put(m.getRelativePath(), 3);
					}
					m.setInLocal(true);
					// Downloading this exact path makes the modules editor run its project check
					// on the GUI thread.
					if (path.equals("modulos/dependencias/ds.jar"))
						navegador.ejecutaGrafico(() -> {
							navegador.getEditorModulos().atiendecheckPrytoModulos(true);
						});
				}
			} catch (IOException ioe) {
				navegador.getEstado().getFilesDescargar().put(m.getRelativePath(), 3);
				putMensajeConexion("Ha ocurrido un error al guardar el archivo descargado : " + ioe.getMessage());
				ioe.printStackTrace();
			}
		} catch (Exception e) {
			putMensajeConexion("Error al descargar archivo : " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Returns the index of the first occurrence of patron at or after indice, or -1. Candidates
	 * come from searchByte on the pattern's first byte, and each is compared byte by byte; a
	 * candidate too close to the end to hold the whole pattern ends the search. For "ab::cd" and
	 * "::" searched from 0, the first ':' is at index 2, bytes 2 and 3 both match, and 2 is
	 * returned.
	 */
	int searchCoincidencia(byte[] datos, byte[] patron, int indice) {
		if (patron.length + indice > datos.length)
			return -1;
		if (patron.length == 0)
			return -1;
		int primeraVez = searchByte(datos, indice, patron[0]);
		while (primeraVez <= datos.length - patron.length && primeraVez > 0) {
			boolean algunDistinto = false;
			for (int i = 0; i < patron.length; i++) {
				byte primero = datos[primeraVez + i];
				byte segundo = patron[i];
				if (primero != segundo) {
					algunDistinto = true;
					break;
				}
			}
			if (algunDistinto == false)
				return primeraVez;
			primeraVez = searchByte(datos, primeraVez + 1, patron[0]);
			if (primeraVez < 0)
				return -1;
		}
		return -1;
	}

	/**
	 * Linear scan starting at indice; returns -1 when valor does not occur from there on.
	 */
	private int searchByte(byte[] datos, int indice, byte valor) {
		for (int i = indice; i < datos.length; i++) {
			if (datos[i] == valor)
				return i;
		}
		return -1;
	}

	/**
	 * Each "::" record is path%%length%%crc. Every path becomes a module marked as present on the
	 * server, and for files a bad length or CRC is printed while the other value is still stored.
	 * After the loop, isIgual runs on the local root, the module tree and project are refreshed,
	 * and the modules editor leaves its syncing state.
	 */
	private void atiendeRespuestaListadoArchivos(byte[] datos) {

		isError(datos[2]);
		String msg = new String(Arrays.copyOfRange(datos, 4, datos.length));
		String[] archivos = msg.split("::");

		Directorio raiz = navegador.getRaizLocal();
		for (String s : archivos) {
			try {
				String[] propiedades = s.split("%%");
				String[] path = propiedades[0].split("/");
				Modulo creado = raiz.creaModulo(path);
				creado.setInServer(true);
				if (creado instanceof Archivo) {
					Archivo fCreado = ((Archivo) creado);
					try {
						fCreado.setLenghtServer(Long.parseLong(propiedades[1]));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					try {
						fCreado.setCrcServer(Long.parseLong(propiedades[2]));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		navegador.getRaizLocal().isIgual();
		navegador.sincroArbolModulos();
		navegador.refrescaProyecto();
		navegador.getEditorModulos().setSincronizando(false);
	}

	/**
	 * Any nonzero code is logged as "Error con codigo n"; byte is signed, so codes above 127
	 * appear as negative numbers.
	 */
	boolean isError(byte error) {
		if (error != 0) {
			putMensajeConexion("Error con codigo " + error);
			return true;
		}
		return false;
	}

	private void atiendeRespuestaOpeNula(byte[] datos) {
		if (isError(datos[2])) {
			navegador.getEditorTags().setTextoEstado("Error al mofificar la tag", null);
			return;
		}
	}

	/**
	 * Body byte 4 equal to 1 is a successful login: state 2, root marked connected and modules
	 * synced. Any other value clears the connect order, so vigilaOrden closes the socket on its
	 * next pass.
	 */
	private void atiendeRespuestaOpeSaludo(byte[] datos) {

		if (isError(datos[2]))
			return;
		if (datos[4] == 1) {
			putMensajeConexion("Login Ok");
			navegador.putEstado("keyEstadoCliente", 2);
			if (navegador != null) {
				Directorio raiz = navegador.getRaizLocal();
				raiz.setConectado(true);
				navegador.ejecutaGrafico(()->{navegador.sincronizaModulos();});
			}
		} else {
			putMensajeConexion("Error con codigo 3");
			setDesconectar();
		}
	}

	/**
	 * Only clears the order. vigilaOrden closes the socket later, and run ends the session when
	 * conumicando returns.
	 */
	private void setDesconectar() {
		this.navegador.putEstado("keyOrdenConectar", false);
		
	}

	private void atiendeSolicitud(byte[] datos, byte idTransaccion) {
	}

	/**
	 * The greeting frame is the header, then the body length plus 3, then type 0, the transaction
	 * id and operation 1, then "usuario::clave", with missing values sent as empty strings. It is
	 * synchronized on this like solicita, so its four writes are not interleaved with those of a
	 * request.
	 */
	private synchronized void writeSaludo() {
		this.idTransaccion++;
		String usuario = (String) navegador.getEstado("keyUsuario");
		if (usuario == null)
			usuario = "";
		String clave = (String) navegador.getEstado("keyClave");
		if (clave == null)
			clave = "";
		String msg = usuario + "::" + clave;
		byte[] cabecera = UtilSSH.cabecera;
		// The id is cast to a byte, so only its low 8 bits are sent.
		byte[] preSaludo = new byte[] { (byte) 0, (byte) idTransaccion, (byte) 1 };
		byte[] msgBytes = msg.getBytes();
		byte[] cantidad = UtilSSH.getCantidadBytes(msgBytes.length + 3);
		emisor.write(cabecera);
		emisor.write(cantidad);
		emisor.write(preSaludo);
		emisor.write(msgBytes);
	}

	public void printVueltas() {
		System.out.println("Estoy aqui liado");
	}

	/**
	 * Valid only after conumicando has picked an address; before that, ipFinal is null.
	 */
	public String getIpFinal() {
		return ipFinal.getHostAddress();
	}

	/**
	 * An interrupt ends the sleep early and is only printed.
	 */
	private void duerme(long tiempo) {
		try {
			sleep(tiempo);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the last value run copied from keyOrdenConectar. The setter does not change the
	 * navigator state, which run reads again on its next pass.
	 */
	public boolean isOrdenConectar() {
		return ordenConectar;
	}

	public void setOrdenConectar(boolean ordenConectar) {
		this.ordenConectar = ordenConectar;
	}

	public VistaNavegador getNavegador() {
		return navegador;
	}

	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}

	/**
	 * Replaces the single keyLogCliente value, so earlier entries are not kept.
	 */
	public void setLog(String log) {
		navegador.putEstado("keyLogCliente", log);
	}

	/**
	 * Opens a TCP socket to ipFinal and layers TLS over it, using hostScada as the peer name; the
	 * last argument makes closing the TLS socket close the TCP one too. Default key and trust
	 * managers are used, and the HTTPS endpoint check makes the handshake require a certificate
	 * matching hostScada. Failures are logged and return null, which conumicando treats as a
	 * disconnect.
	 */
	public Socket getSocketCifrado() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			SSLSocket s = (SSLSocket) sc.getSocketFactory().createSocket(new Socket(ipFinal, puerto), hostScada,
					puerto, true);
			SSLParameters params = s.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			s.setSSLParameters(params);
			return s;
		} catch (NoSuchAlgorithmException e) {
			putMensajeConexion(e.getMessage());
			putMensajeConexion("Error envio de certificado");
		} catch (KeyManagementException kme) {
			putMensajeConexion(kme.getMessage());
			putMensajeConexion("Error de extraccion de certificado");
		} catch (UnknownHostException uhe2) {
			putMensajeConexion(uhe2.getMessage());
			putMensajeConexion("Host no alcanzable");
		} catch (IOException ioe2) {
			putMensajeConexion(ioe2.getMessage());
			putMensajeConexion("Error general de comunicaciones, servidor sin respuesta");
		}
		return null;
	}

	// synchronized: las partes de una trama van seguidas a la cola aunque los hilos de las
	// respuestas pidan a la vez
	public synchronized int solicita(byte operacion, byte[] datos, long maxtTrozosMB) {
		long dimTr=maxtTrozosMB;
		if(dimTr==0)dimTr=1;
		dimTr=dimTr*1000000;
		if (versionScada < 3.2f && operacion > 40)
			return 0;

		idTransaccion++;
		// Wraps after 255, so the counter runs ..., 255, 0 and the value sent here fits one byte.
		if (idTransaccion > 255)
			idTransaccion = 0;

		byte[] cabecera = UtilSSH.cabecera;
		byte[] preDatos = new byte[] { (byte) 0, (byte) idTransaccion, (byte) operacion };
		byte[] cantidad = new byte[4];

		long dim = datos.length;
		int trozos = (int) (dim / dimTr) + 1;
		Vector<byte[]> vctDatos = new Vector<>(trozos);
		int lenghtTrozos = 0;
		for (int i = 1; i <= trozos; i++) {
			if (i < trozos) {
				byte[] agrega = Arrays.copyOfRange(datos, (int) ((i - 1) * dimTr), (int) (i * dimTr));
				vctDatos.add(agrega);
				lenghtTrozos += agrega.length;
			}
			if (i == trozos) {
				byte[] agrega = Arrays.copyOfRange(datos, (int) ((i - 1) * dimTr), datos.length);
				vctDatos.add(agrega);
				lenghtTrozos += agrega.length;
			}
		}

		// The length field covers the 3 prefix bytes plus all chunks, so the server sees a single
		// frame.
		cantidad = UtilSSH.getCantidadBytes(preDatos.length + lenghtTrozos);
		System.out.println("La cantidad total de datos es " + lenghtTrozos);
		emisor.write(cabecera);
		emisor.write(cantidad);
		emisor.write(preDatos);
		// Integer percentage per chunk, so three chunks report 33, 66 and 99 %.
		int prct = 100 / trozos;
		int prctEnv = 0;

		for (byte[] bs : vctDatos) {
			emisor.write(bs);
			// espera a que el emisor vacie su cola antes del siguiente trozo
			while (emisor.mensajesEnviar.size() > 0) {
				duerme(500);
			}
			prctEnv += prct;
			System.out.println("Datos enviados ----> " + prctEnv + " %");
		}
		return idTransaccion;
	}

	// synchronized: las partes de una trama van seguidas a la cola aunque los hilos de las
	// respuestas pidan a la vez
	public synchronized int solicita(byte operacion, byte[] datos) {
		if (versionScada < 3.2f && operacion > 40)
			return 0;

		idTransaccion++;
		if (idTransaccion > 255)
			idTransaccion = 0;

		byte[] cabecera = UtilSSH.cabecera;
		byte[] preDatos = new byte[] { (byte) 0, (byte) idTransaccion, (byte) operacion };
		byte[] cantidad = new byte[4];

		if (datos == null)
			cantidad = UtilSSH.getCantidadBytes(3);
		else
			cantidad = UtilSSH.getCantidadBytes(datos.length + 3);

		emisor.write(cabecera);
		emisor.write(cantidad);
		emisor.write(preDatos);
		if (datos != null)
			emisor.write(datos);
		return idTransaccion;
	}

	public float getVersionScada() {
		return versionScada;
	}

	/**
	 * A version of 3.2 or more lets solicita send operations above 40.
	 */
	public void setVersionScada(float version) {
		System.out.println("Conectado a una version " + version);
		this.versionScada = version;
	}
}
