/*
 * Turns each response packet from the server into client actions: atiendeRespuesta reads the
 * operation from byte 3 and hands the packet to one handler per operation, while the error byte at
 * index 2 is passed to cli.isError. Handlers decode the payload, which starts at byte 4, either as
 * text split on "::" or as a name followed by raw file bytes. They then queue the screen work on
 * navegador.ejecutaGrafico, where the matching editor is filled or a message is shown. Operations
 * that change data on the server are answered by sending a new list request through cli.solicita,
 * so the list handlers refresh the editors. The navegador reference is read from the client in the
 * constructor and fetched again wherever it is still null.
 */
package spgn.pgn.opc.tag.serverssh;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

import velvalix.editors.log.EditorLog;
import velvalix.editors.publicar.EditorPublicar;
import velvalix.view.VistaNavegador;

public class ClienteSpgn3punto2 {

	/**
	 * Client that supplies the navigator, the error check, the separator search, follow-up
	 * requests and the stored server version.
	 */
	ClienteSpgn cli;
	VistaNavegador navegador;
	
	public ClienteSpgn3punto2(ClienteSpgn clienteSpgn) {
		cli=clienteSpgn;
		navegador=cli.getNavegador();;
	}
	
	/*
	 * datos[2]: indicador de error
	 * datos[3]: operacion
	 * datos[4..]: valor
	 */
	void atiendeRespuesta(byte[] datos,byte idTransaccion) {
		
		// The navigator can still be null when this object is built, so it is fetched again before
		// any handler uses it.
		if (navegador==null){
			navegador=this.cli.getNavegador();
		}
		
		cli.isError(datos[2]);
		
		byte operacion=0;
		// An exception thrown by a handler, such as a packet too short for the indexes read or a
		// number that does not parse, is printed, and that response is dropped.
		try {
			operacion=datos[3];
			switch (operacion) {
			case UtilSSH.opeDescargaArchivosLog :
				atiendeRespuestaDescargaArchivoLog(datos);
				break;
			case UtilSSH.opeLineasLog :
				atiendeRespuestaLineasLog(datos);
				break;
			case UtilSSH.opeListaArchivosLog :
				atiendeRespuestaListaArchivosLog(datos);
				break;
			case UtilSSH.opeModificaLogin :
				atiendeRespuestaModificaLogin(datos);
				break;
			case UtilSSH.opeListaUsuarios:
				atiendeRespuestaListaUsuarios(datos);
				break;
			case UtilSSH.opeListaReglasAlarmas:
				atiendeRespuestaListaReglasAlarmas(datos);
				break;
			case UtilSSH.opeProgresoTransferencia:
				atiendeRespuestaProgresoTransferencia(datos);
				break;
			case UtilSSH.opeCopiaArchivoPublicado:
				atiendeRespuestaCopiaArchivoPublicado(datos);
				break;
			case UtilSSH.opeEliminaArchivoPublicado:
				atiendeRespuestaEliminaArchivoPublicado(datos);
				break;
			case UtilSSH.opeRenombraArchivoPublicado:
				atiendeRespuestaRenombraArchivoPublicado(datos);
				break;
			case UtilSSH.opeListaArchivosPublicados:
				atiendeRespuestaListaArchivosPublicados(datos);
				break;
			case UtilSSH.opeListaVersion:
				atiendeRespuestaListaVersion(datos);
				break;
			// Tras publicar, guardar reglas o usuarios, borrar usuarios y limpiar un log se vuelve a
			// pedir la lista, que es la que cierra la espera del editor
			case UtilSSH.opeModificaReglasAlarmas:
				cli.solicita(UtilSSH.opeListaReglasAlarmas, new byte[0]);
				break;
			case UtilSSH.opePublicaArchivo:
				cli.solicita(UtilSSH.opeListaArchivosPublicados, new byte[0]);
				break;
			case UtilSSH.opeCreaModificaUsuario:
			case UtilSSH.opeBorraUsuario:
				cli.solicita(UtilSSH.opeListaUsuarios, new byte[0]);
				break;
			case UtilSSH.opeLimpiaArchivosLog:
				cli.solicita(UtilSSH.opeListaArchivosLog, new byte[0]);
				break;
			default:
				break;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void atiendeRespuestaDescargaArchivoLog(byte[] datos) {
		
		if (cli.isError(datos[2])) return;
		
		VistaNavegador navegador=cli.getNavegador();
		
		// The name runs from byte 4 up to the first "::". The content starts two bytes after the
		// separator's start, which skips both separator bytes, and it is kept as raw bytes so the
		// file is written unchanged.
		int primerSeparador=cli.searchCoincidencia(datos, UtilSSH.separadorCampos.getBytes(), 0);
				
		String nombre = new String(Arrays.copyOfRange(datos, 4, primerSeparador));
		byte[] contenido = Arrays.copyOfRange(datos, primerSeparador+2, datos.length);
		
		// The save dialog has to run on the graphics thread, so it is queued there. Cancelling the
		// dialog (a null path) or answering anything but yes to the overwrite question writes
		// nothing.
		navegador.ejecutaGrafico(() -> {
			
			Shell s=navegador.getParent().getShell();
			FileDialog fd = new FileDialog(s, SWT.SAVE);
			
			fd.setFilterExtensions(new String[] { "*.log" });
			fd.setFileName(nombre);
			
			String path=fd.open();
			
			if (path==null) return;
			
			File f= new File(path);
			
			if (f.exists()) {
				MessageBox mb=new MessageBox(s,SWT.YES|SWT.NO);
				mb.setMessage("El archivo ya existe, quieres sobreescribirlo " );
				int opcion=mb.open();
				if (opcion!=SWT.YES) return;
			}

			// A write failure is only printed; the user is shown no message.
			try (FileOutputStream os = new FileOutputStream(f)) {
				os.write(contenido);
			} catch (IOException e) {
				e.printStackTrace();
			} 
			
			
		});
		
		
	}
	

	private void atiendeRespuestaLineasLog(byte[] datos) {
		
		if (cli.isError(datos[2])) return;
		
		// No field split is done here: every byte after the operation byte is log text.
		String msg= new String(Arrays.copyOfRange(datos, 4, datos.length));
				
		if (navegador==null){
			navegador=this.cli.getNavegador();
		}
		
		navegador.ejecutaGrafico(()->{
			EditorLog eLog=navegador.getEditorLog();
			eLog.setLineasLog(msg);
		});
		
	}
		
	
	public void atiendeRespuestaListaArchivosLog(byte[] datos){
		
		if (cli.isError(datos[2])) return;
		
		String msg= new String(Arrays.copyOfRange(datos, 4, datos.length));
		
		// Names are separated by "::", and an empty piece, such as the one a leading separator
		// leaves, is skipped below. For "a.log::b.log" the table gets two rows.
		String fBruto [] = msg.split("::"); //4 Es el comienzo de los nombres
		
		if (navegador==null){
			navegador=this.cli.getNavegador();
		}
		
		navegador.ejecutaGrafico(()->{
			// The upload wait is ended and the table is cleared before the new names are added.
			EditorLog eLog=navegador.getEditorLog();
			eLog.finSubida();
			eLog.limpiaTabla();
			for (String strFile : fBruto) {
				if (strFile!=null && strFile.length() >0) {
					eLog.setItemToPublicar(strFile);
				}
			}
		});
	}
	
	
	private void atiendeRespuestaModificaLogin(byte[] datos) {
		// The check is inverted: a successful change shows nothing, and only a failure shows a
		// fixed message, without the server text held in msg.
		if (!cli.isError(datos[2])) return;
		String msg= new String(Arrays.copyOfRange(datos, 4, datos.length));
		navegador.ejecutaGrafico(()->{
			navegador.getEditorConexion().msgCualquiera("Error al cambiar el login, revisa los datos");
		});
		
	}

	private void atiendeRespuestaListaUsuarios(byte[] datos) {
		// The result of the error check is not used, so the payload is still parsed as a user
		// list.
		cli.isError(datos[2]);
		String respuesta= new String(Arrays.copyOfRange(datos, 4, datos.length));
		
		navegador.ejecutaGrafico(() -> {
			String usr [] = respuesta.split(UtilSSH.separadorCampos);
			
			for (int i = 0; i < usr.length; i++) {
				String propSt=usr[i];
				// Each record is one user. Real line breaks are removed (a newline followed by a
				// carriage return becomes a space), and then each "%%" is turned back into a
				// newline, so Properties.load sees one key per line. For example,
				// "nombre=x%%rol=y" loads nombre=x and rol=y.
				propSt = propSt.replace("\n\r"," ").replace("\n","").replace("\r", "");
				
				/** Recuperamos los saltos de línea **/
				String s = propSt.replace(UtilSSH.separadorPropiedades, "\n");

				// Empty records, such as the one a leading "::" produces, are skipped.
				if (s==null || s.isEmpty()) continue;
			
				Properties p = new Properties();
				try (StringReader sr = new StringReader(s);) {
					p.load(sr);
					sr.close();
					navegador.getEditorUsr().setItemtoUSR(p);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			// Runs after every record is loaded, marking the editor's contents as matching the
			// server copy.
			navegador.getEditorUsr().setDirtyUsr(false);
		});
		
		
	}
	
	
	private void atiendeRespuestaListaReglasAlarmas(byte[] datos) {
		
		cli.isError(datos[2]);

		String respuesta= new String(Arrays.copyOfRange(datos, 4, datos.length));
		
		navegador.ejecutaGrafico(() -> {
			String reglas [] = respuesta.split(UtilSSH.separadorCampos);
			for (int i = 0; i < reglas.length; i++) {
				String propSt=reglas[i];
				// The decoding is the same as for the user list: one record per rule, with "%%"
				// restored as line breaks before loading.
				propSt = propSt.replace("\n\r"," ").replace("\n","").replace("\r", "");
				/** Recuperamos los saltos de línea **/
				String s = propSt.replace(UtilSSH.separadorPropiedades, "\n");

				if (s==null || s.isEmpty()) continue;
			
				Properties p = new Properties();
				try (StringReader sr = new StringReader(s);) {
					p.load(sr);
					sr.close();
					navegador.getEditorAlarmas().setItemtoRegla(p);	
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			navegador.getEditorAlarmas().setDirtyReglas(false);
		});
		
	}
	
	
	void atiendeRespuestaListaVersion(byte[] datos) {
		if(cli.isError(datos[2])) return;
		
		String respuesta = new String(Arrays.copyOfRange(datos, 4, datos.length));
		
		// The payload is the version, the Java version and the install path joined by "::". The
		// second search starts just past the first separator so that it finds the next one.
		int primerSeparador=cli.searchCoincidencia(datos, UtilSSH.separadorCampos.getBytes(), 0);
		int segundoSeparador=cli.searchCoincidencia(datos, UtilSSH.separadorCampos.getBytes(), primerSeparador+UtilSSH.separadorCampos.getBytes().length);
		
		String verSt = new String(Arrays.copyOfRange(datos, 4, primerSeparador));
		// A version text that is not a number throws here, and atiendeRespuesta's catch drops the
		// response.
		float version= Float.parseFloat(verSt);
		
		String verJava = new String(Arrays.copyOfRange(datos, primerSeparador+2, segundoSeparador));
		String rutaInst = new String(Arrays.copyOfRange(datos, segundoSeparador+2, datos.length));
		
		
		
		// Both versions are compared as thousandths cut down to int, so values that differ only
		// after the third decimal count as equal. For example, 3.2 and 3.2004 both give 3200.
		int vActual=(int)(cli.getVersionScada()*1000);
		int vReal=(int)(version*1000);
		
		if (vActual==vReal) return; //La versión no ha cambiado, salgo
		
		// Only a changed version is stored and reported, so repeated answers do not repeat the
		// connection messages.
		cli.setVersionScada(version);
		cli.putMensajeConexion("Version SPGN ("+version+") ");
		cli.putMensajeConexion("Version JAVA("+verJava+")");
		cli.putMensajeConexion("Path SPGN ("+rutaInst+")");
		
		
	}
	
	public void atiendeRespuestaListaArchivosPublicados(byte[] datos){
		
		if (cli.isError(datos[2])) return;
		
		String msg= new String(Arrays.copyOfRange(datos, 4, datos.length));
		
		// The parsing is the same as for the log list, but the target is the publish editor.
		String fBruto [] = msg.split("::"); //4 Es el comienzo de los nombres
		
		if (navegador==null){
			navegador=this.cli.getNavegador();
		}
		
		navegador.ejecutaGrafico(()->{
			EditorPublicar ep=navegador.getEditorPublicar();
			ep.finSubida();
			ep.limpiaTabla();
			for (String strFile : fBruto) {
				if (strFile!=null && strFile.length() >0) {
					navegador.getEditorPublicar().setItemToPublicar(strFile);
				}
			}
		});
		
		
	}
	
	
	public void atiendeRespuestaProgresoTransferencia(byte[] datos) {
			if (cli.isError(datos[2])) return;
			
			String msg= new String(Arrays.copyOfRange(datos, 4, datos.length));
			
			String fBruto [] = msg.split("::");
			
			if (navegador==null){
				navegador=this.cli.getNavegador();
			}
			
			navegador.ejecutaGrafico(()->{
				// A progress packet must split into exactly two pieces. Byte 4, which is the first
				// byte of the first piece, names the operation being tracked, and the second piece
				// is the percentage. A payload of byte 42 followed by "::57" stores 57 under
				// opePublicaArchivo and moves the publish bar to 57.
				if (fBruto.length==2) {
					Byte operacion=datos[4];
					
					Long porcentaje=Long.parseLong(fBruto[1]);
	
					// The latest percentage of every tracked operation is kept in the navigator's
					// map, including operations that no editor below displays.
					navegador.progresoTransferencia.put(operacion,porcentaje);
					
					switch (operacion) {
					
					case UtilSSH.opePublicaArchivo :
						EditorPublicar ep=navegador.getEditorPublicar();
						if (ep!=null) {
							if (ep.getProgresBar()!=null) {
								ProgressBar pb=ep.getProgresBar();
								if (pb!=null) pb.setVisible(true);
							}
							ep.setProgreso(porcentaje.intValue()); 
						}
						break;
					default:
						break;
					}
				}else {
					System.out.println("Algo ha salido mal en progreso transferencia "+new String(msg));
				}
				
			});
	}
	
	public void atiendeRespuestaCopiaArchivoPublicado(byte[] datos) {
			navegador.ejecutaGrafico(()->{
				EditorPublicar ep=navegador.getEditorPublicar();
				
				// Copy, delete and rename answers check the error byte inside the graphics task
				// and show a dialog in both cases; on error, the server's text is appended to the
				// message.
				if (cli.isError(datos[2])) {
					String msg= new String(Arrays.copyOfRange(datos, 4, datos.length));
					ep.muestraMsg("ERROR", "Error al copiar el archivo \n  "+msg);
				} else {
					ep.muestraMsg("OK" , "Archivo copiado correctamente");
				}
			});
	
	}
	
	public void atiendeRespuestaEliminaArchivoPublicado(byte[] datos) {
			navegador.ejecutaGrafico(()->{
				EditorPublicar ep=navegador.getEditorPublicar();
				
				if (cli.isError(datos[2])) {
					String msg= new String(Arrays.copyOfRange(datos, 4, datos.length));
					ep.muestraMsg("ERROR", "Error al eliminar el archivo \n  "+msg);
				} else {
					ep.muestraMsg("OK" , "Archivo eliminado correctamente");
				}
			});
	}

	public void atiendeRespuestaRenombraArchivoPublicado(byte[] datos) {
			navegador.ejecutaGrafico(()->{
				EditorPublicar ep=navegador.getEditorPublicar();
				
				if (cli.isError(datos[2])) {
					String msg= new String(Arrays.copyOfRange(datos, 4, datos.length));
					ep.muestraMsg("ERROR", "Error al renombrar el archivo \n  "+msg);
				} else {
					ep.muestraMsg("OK" , "Archivo renombrado correctamente");
				}
			});
	}
}
