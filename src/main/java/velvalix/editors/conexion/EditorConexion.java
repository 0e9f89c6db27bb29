/*
 * Builds an Eclipse editor form for the connection settings: user and password fields, server IP
 * and port, a login-change button, and a message table with the newest entry on top. IP and port
 * are kept in the ajustes Properties, which are loaded from and saved to the file named by
 * Archivo.getAjustesConexion(). Every changed field is also pushed into the navigator view's state
 * through putEstado. The navigator is looked up from the workbench when setNavegador has not
 * supplied it. Changing the IP first disconnects and closes the other editors, and
 * putMensajesConexion queues table updates on the display thread.
 */
package velvalix.editors.conexion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

import velvalix.colores.Colores;
import velvalix.dialogos.DialogoLogin;
import velvalix.utilidades.Hora;
import velvalix.utilidades.ficheros.Archivo;
import velvalix.view.VistaNavegador;
import spgn.pgn.opc.tag.serverssh.UtilSSH;

public class EditorConexion extends EditorPart {

	Composite parent;
	/**
	 * Set while a message is being written into tblMsg; both putMensajesConexion variants wait on
	 * it before shifting rows.
	 */
	boolean escribiendoTabla = false;
	/**
	 * Reported to the workbench through isDirty; set by key edits and cleared only by a successful
	 * doSave.
	 */
	boolean dirty = false;
	
	Image imagenLogo = null;
	Image imagenOjo = null;
	Image imgOjoVerNoOk, imgOjoVerOk;
	
	private Text txtIP;
	private Label lblIp;
	private Label lblPuerto;
	private Text txtPuerto;
	private Label lblUser;
	private Text txtUser;
	private Text txtPwd;
	Button btnVerPwd; 
	Button btnCambiaLogin; 
	private Label lblMsg;
	Table tblMsg;
	
	/**
	 * Holds keyIP and keyPUERTO; doSave writes only this map, so user and password never reach the
	 * settings file.
	 */
	Properties ajustes = new Properties();
	VistaNavegador navegador = null;
	
	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}
	

		
	@Override
	public void doSave(IProgressMonitor monitor) {

		
		// If the file cannot be created, this returns and dirty stays set. A failed write also
		// leaves dirty set.
		File f = new File(Archivo.getAjustesConexion());
		
		if (!f.exists()){
			
			try {
				f.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
		}
		
		
		try(FileWriter fw = new FileWriter(f)){

			// Writes every entry in ajustes, including any extra keys loaded from the file,
			// replacing the previous file contents.
			ajustes.store(fw, "");
			
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		
		
			
		dirty = false;
		// Tells the workbench to re-query isDirty so the save marker disappears.
		firePropertyChange(PROP_DIRTY);
	
	}
	

	@Override
	public void doSaveAs() {}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		
		setSite(site);
		setInput(input);
		
	}

	@Override
	public boolean isDirty() {
	
		return dirty;
	
	}
	

	@Override
	public boolean isSaveAsAllowed() {
	
		return false;
	
	}
	
	
	
	
	private void msgNoConectado() {
		
		MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE);
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();
		
		
	}

	
	/**
	 * Last values seen in each field; the KeyUp listeners compare against them so that keys which
	 * do not change the text trigger nothing.
	 */
	private String ipAnterior = "";
	private String puertoAnterior = "";
	private String userAnterior = "";
	private String claveAnterior = "";
	
	@Override
	public void createPartControl(Composite parent) {
		
		this.parent = parent;
		
		
		// Temporary defaults; they are replaced by the loaded settings further down.
		ajustes.put("keyIP", "127.0.0.1");
		ajustes.put("keyPUERTO", "1520");
		ipAnterior = "";
		
		Display display = parent.getDisplay();
		Canvas canvas = new Canvas(parent, SWT.PUSH);
		
		lblUser = new Label(canvas, SWT.RIGHT | SWT.NO_BACKGROUND);
		lblUser.setBounds(5, 30, 100, 15);
		lblUser.setText(" USUARIO ");
		lblUser.setBackground(Colores.cFondo);
		lblUser.setForeground(Colores.cBlanco);
		
		txtUser = new Text(canvas, SWT.NONE);
		txtUser.setText("administrador");
		txtUser.setBounds(110, 30, 200, 15);
		// getNavegador leaves navegador null when the view part is not created, and the next call
		// would then throw.
		if (navegador == null) getNavegador();
		navegador.putEstado("keyUsuario",txtUser.getText());
		
		Label lblPwd = new Label(canvas, SWT.RIGHT | SWT.NO_BACKGROUND);
		lblPwd.setBounds(5, 50, 100, 15);
		lblPwd.setText(" CLAVE ");
		lblPwd.setBackground(Colores.cFondo);
		lblPwd.setForeground(Colores.cBlanco);
		
		txtPwd = new Text(canvas, SWT.NONE);
		txtPwd.setEchoChar('*');
		txtPwd.setText("admin");
		txtPwd.setBounds(110, 50, 200, 15);
		if (navegador == null) getNavegador();
		navegador.putEstado("keyClave",txtPwd.getText());
		
		btnVerPwd = new Button(canvas, SWT.PUSH);
		imagenOjo = new Image(display,getClass().getResourceAsStream("/icons/spgn/png/OjoVerdeOk16x16.png"));
		btnVerPwd.setImage(imagenOjo);
		btnVerPwd.setBounds(315, 50, 15, 15);
		btnVerPwd.setToolTipText("MOSTRAR CLAVE");
		
		btnCambiaLogin = new Button(canvas, SWT.PUSH);
		btnCambiaLogin.setText("Cambiar");
		btnCambiaLogin.setBounds(110, 70, 150, 15);
		btnCambiaLogin.setToolTipText("CAMBIAR DATOS DE LOGIN");
		btnCambiaLogin.addListener(SWT.Selection,(event) -> {
		
			if (!navegador.isConected()){
			
				msgNoConectado();
				return;
			
			}
			
			Point p = btnCambiaLogin.getLocation();
			
			DialogoLogin dl = new DialogoLogin(parent.getShell(),p);
			String[] credentials = dl.open();
			
			// All four entries must be non-null and not blank; isBlank already covers the empty
			// case. They are passed on as old user, old password, new user, new password.
			if (		
					credentials != null 
						&&
						(		
								(credentials != null) 
								&& 
								((credentials[0] != null) && (!credentials[0].isEmpty()) && (!credentials[0].isBlank())) 
								&& 
								((credentials[1] != null) && (!credentials[1].isEmpty()) && (!credentials[1].isBlank())) 
						) 
						&& 
						(		
								(credentials != null) 
									&&
									((credentials[2] != null) && (!credentials[2].isEmpty()) && (!credentials[2].isBlank())) 
									&& 
									((credentials[3] != null) && (!credentials[3].isEmpty()) && (!credentials[3].isBlank())) 
						)
			){
				
				
				MessageBox msg = new MessageBox(parent.getShell(),SWT.OK | SWT.CANCEL);
				msg.setMessage("OJO !!!!  "+"\n\r"+" esto te desconectara del sistema");
				// Cancelling the confirmation returns without sending anything.
				if (msg.open() != SWT.OK ) return;
				
				atiendeSolicitudCambiaLogin(credentials[0],credentials[1],credentials[2],credentials[3]);
				
								
			} else {
				
					msgCualquiera("Operacion cancelada, o algun dato no valido");
			
			}
			
			
			
			
		
		});
		
		lblIp = new Label(canvas, SWT.RIGHT | SWT.NO_BACKGROUND);
		lblIp.setBounds(5, 90, 100, 15);
		lblIp.setText(" IP ");
		lblIp.setBackground(Colores.cFondo);
		lblIp.setForeground(Colores.cBlanco);
		
		txtIP = new Text(canvas, SWT.NONE);
		getTxtIP().setText("127.0.0.0");
		ipAnterior = getTxtIP().getText();
		getTxtIP().setBounds(110, 90, 200, 15);
		
		lblPuerto = new Label(canvas, SWT.RIGHT | SWT.NO_BACKGROUND);
		lblPuerto.setBounds(5, 110, 100, 15);
		lblPuerto.setText(" PUERTO ");
		lblPuerto.setBackground(Colores.cFondo);
		lblPuerto.setForeground(Colores.cBlanco);

		txtPuerto = new Text(canvas, SWT.NONE);
		txtPuerto.setText("1520");
		txtPuerto.setEnabled(false);
		puertoAnterior = txtPuerto.getText();

		txtPuerto.setBounds(110, 110, 200, 15);
		
		lblMsg = new Label(canvas, SWT.RIGHT | SWT.NO_BACKGROUND);
		lblMsg.setBounds(0, 130, 100, 15);
		lblMsg.setText(" AVISOS ");
		lblMsg.setBackground(Colores.cFondo);
		lblMsg.setForeground(Colores.cBlanco);

		tblMsg = new Table(canvas, SWT.FULL_SELECTION | SWT.BORDER);
		getTblMsg().setBounds(110, 130, 700, 500);
		getTblMsg().setHeaderVisible(true);
		getTblMsg().setBackground(Colores.cGris02);
		
		// Two columns whose widths, 150 + 550, add up to the table's 700-pixel width.
		String[] cabeceras = {
				
				"Hora",
				"Mensaje",
		
		};
		
		for (int i = 0; i < cabeceras.length; i++){
			
			TableColumn t = new TableColumn(getTblMsg(), SWT.NONE);
			t.setText(cabeceras[i]);
			
			switch (i){
			
				case 0:
					t.setWidth(150);
					break;
					
				case 1:
					t.setWidth(550);
					break;
				
			}			
			
		}
		
		getTblMsg().redraw();
		
		
		// Replaces the whole map, so the two puts at the start of this method survive only as the
		// loader's own seeded defaults.
		ajustes = getAjustesConexionGuardados();
		
		String strIP = ajustes.getProperty("keyIP");
		String strPuerto = ajustes.getProperty("keyPUERTO");
		
		// The loader seeds keyIP, so it is missing only if the file sets it to an empty value; the
		// fields then keep their built-in text.
		if ((strIP != null) && (!strIP.isEmpty())){
			
			getTxtIP().setText(strIP);
			ipAnterior = getTxtIP().getText();
			
			txtPuerto.setText(strPuerto);
			puertoAnterior = txtPuerto.getText();
			
			if (navegador != null) {
				
				navegador.putEstado("keyIP",getTxtIP().getText());
				navegador.putEstado("keyPUERTO",txtPuerto.getText());

			}
			
			
		}
		
		imagenLogo = new Image(display,getClass().getResourceAsStream("/icons/spgn/png/fondos/aspasGrisAzulado.png"));
		
		// Fills the left 310 pixels behind the form with the background color, then stretches the
		// whole image over the rest. For example, on a 1000×600 canvas the image is drawn into a
		// 690×600 area starting at x = 310.
		canvas.addListener(SWT.Paint, (event) ->{
			
			GC gc = event.gc;
			Rectangle rImagen = imagenLogo.getBounds();
			Rectangle rCanvas = canvas.getBounds();
			gc.setBackground(Colores.cFondo);
			gc.fillRectangle(0, 0, 310, rCanvas.height);
			if (imagenLogo != null) gc.drawImage(imagenLogo, 0, 0, rImagen.width, rImagen.height, 310, 0,rCanvas.width - 310, rCanvas.height);
					
		});
				
		// A real IP change runs cierraEditores synchronously, and any exception is printed so the
		// remaining steps still run. The listener then marks the editor dirty and records the new
		// IP in ajustes and in the navigator.
		getTxtIP().addListener(SWT.KeyUp, (event) ->{
			
			
			if (!getTxtIP().getText().equals(ipAnterior)){
				
				Runnable cierra = () -> {
					
					try {
						
						cierraEditores();
						
					} catch (Exception e){
						
						e.printStackTrace();
						
					}
					
				};
				
					cierra.run();
					
					dirty = true;
					firePropertyChange(PROP_DIRTY);
					ipAnterior = getTxtIP().getText();
					
					ajustes.put("keyIP",getTxtIP().getText());
					
					if (navegador == null) getNavegador();
					
					navegador.putEstado("keyIP",ajustes.get("keyIP"));
			
			}
			
			
		});
		
		// Same flow as the IP field but without closing editors. The field is disabled above, so
		// it gets no key input while that remains.
		txtPuerto.addListener(SWT.KeyUp, (event) ->{
			
			if (!txtPuerto.getText().equals(puertoAnterior)){
									
				dirty = true;
				firePropertyChange(PROP_DIRTY);
				puertoAnterior =txtPuerto.getText();
				
				ajustes.put("keyPUERTO",txtPuerto.getText());
				
				if (navegador == null) getNavegador();
				
				navegador.putEstado("keyPUERTO",ajustes.get("keyPUERTO"));
			
			}
			
		});
		
		// Dirty is set on every key release, even when the text is unchanged. The value only goes
		// to the navigator state, not to ajustes.
		txtUser.addListener(SWT.KeyUp, (event) ->{
			
			dirty = true;
			firePropertyChange(PROP_DIRTY);
			
			if (!txtUser.getText().equals(userAnterior)){
			
				userAnterior = txtUser.getText();
				
				if (navegador == null) getNavegador();
				
				navegador.putEstado("keyUsuario",userAnterior);
				
			}
			
		});
		
		txtPwd.addListener(SWT.KeyUp, (event) ->{
			
			dirty = true;
			firePropertyChange(PROP_DIRTY);
			
			if (!txtPwd.getText().equals(claveAnterior)){
			
				claveAnterior = txtPwd.getText();
				
				if (navegador == null) getNavegador();
				
				navegador.putEstado("keyClave",claveAnterior);
				
			}
			
		});
		
		btnVerPwd.addListener(SWT.Selection, (event) -> {
			
			// An echo char of 0 shows plain text, so this branch reveals the password and the else
			// branch masks it again. Each eye image is loaded once and reused on later toggles.
			if (txtPwd.getEchoChar() != 0x00) {
				txtPwd.setEchoChar((char) 0x00);
				if (imgOjoVerNoOk == null) imgOjoVerNoOk = new Image(display,getClass().getResourceAsStream("/icons/spgn/png/OjoVerdeNoOk16x16.png"));
				btnVerPwd.setImage(imgOjoVerNoOk);
				btnVerPwd.setToolTipText("OCULTAR CLAVE");
			} else {
				txtPwd.setEchoChar('*');
				if (imgOjoVerOk == null) imgOjoVerOk = new Image(display,getClass().getResourceAsStream("/icons/spgn/png/OjoVerdeOk16x16.png"));
				btnVerPwd.setImage(imgOjoVerOk);
				btnVerPwd.setToolTipText("MOSTRAR CLAVE");
			}						
		});
		
		btnVerPwd.addDisposeListener((event) -> {
			
			// The button's current image is one of the image fields, so dispose() checks
			// isDisposed before releasing them again.
			if (btnVerPwd.getImage().isDisposed() == false) btnVerPwd.getImage().dispose(); 
		
		});
		
	}

	
private void atiendeSolicitudCambiaLogin(String usuAnt,String pwAnt,String usuNew,String pwNew){
		
		// Joins the four values with "::" plus a trailing "::", e.g. "a::b::c::d::", and encodes
		// the result with the platform default charset.
		String datos = usuAnt+"::"+pwAnt+"::"+usuNew+"::"+pwNew+"::";
	
		navegador.getCliente().solicita(UtilSSH.opeModificaLogin, datos.getBytes());
		
		
}


public void msgCualquiera(String msg) {
	
	MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE);
	mb.setMessage(msg);
	mb.open();

	
}	





	
	private void cierraEditores(){
		
		// The whole sequence is handed to navegador.ejecutaGrafico. If connected, it first fires a
		// synthetic Selection event, with a null event, at the navigator's connect button. It then
		// requests closing each editor id in turn. Errors from the button are printed so that the
		// closes still run.
		navegador.ejecutaGrafico(()-> {
		
			try {
			
				if (navegador.isConected())	navegador.getBtnConectar().notifyListeners(SWT.Selection, null);
		
			} catch(Exception e){
				
				e.printStackTrace();
			
			}
			
			navegador.ejecutaGrafico(()-> navegador.cierraEditor("velvaLix.editorTags"));
			navegador.ejecutaGrafico(()-> navegador.cierraEditor("velvaLix.editorModulos"));
			navegador.ejecutaGrafico(()-> navegador.cierraEditor("velvaLix.editorDispositivos"));
			navegador.ejecutaGrafico(()-> navegador.cierraEditor("velvaLix.editorBBDD"));
			navegador.ejecutaGrafico(()-> navegador.cierraEditor("velvaLix.editorTemporizador"));
			navegador.ejecutaGrafico(()-> navegador.cierraEditor("velvaLix.editorAlarma"));
			navegador.ejecutaGrafico(()-> navegador.cierraEditor("velvaLix.editorCorreo"));
			navegador.ejecutaGrafico(()-> navegador.cierraEditor("velvaLix.editorPublicar"));
			
		});
		
		
		
	}
	
	/**
	 * An interrupt is printed and swallowed, and Thread.sleep clears the thread's interrupt status
	 * when it throws.
	 */
	private void duerme(long tiempo){
	
		try {
			
			Thread.sleep(tiempo);
		
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		
		}
	
	}
	
	private void getNavegador() {
	
		// If the active page has no reference with this id, view is null and the next line throws.
		IViewReference view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findViewReference("velvaLix.vistaNavegador");
		// getPart(false) does not create the part, so it returns null when the view was never
		// instantiated, and navegador then stays as it was.
		VistaNavegador vN = (VistaNavegador) view.getPart(false);
		
		if (vN != null) {
			
			navegador = vN;
		
		}
	
	}
	
	
	@Override
	public void setFocus() {
	
	}

	@Override
	public void dispose() {
	
		// Each image may be null because of lazy creation, or already released by the button's
		// dispose listener, hence the checks.
		if (imagenLogo != null && imagenLogo.isDisposed() == false) imagenLogo.dispose();
		if (imagenOjo != null && imagenOjo.isDisposed() == false) imagenOjo.dispose();
		if (imgOjoVerNoOk != null && imgOjoVerNoOk.isDisposed() == false) imgOjoVerNoOk.dispose();
		if (imgOjoVerOk != null && imgOjoVerOk.isDisposed() == false) imgOjoVerOk.dispose();

		// After releasing the images, the part's own disposal runs.
		super.dispose();
	
	}

	
	public static Properties getAjustesConexionGuardados(){
	
		Properties ajustes = new Properties();
		
		ajustes.put("keyIP",new String("127.0.0.1"));
		ajustes.put("keyPUERTO",new String("1520"));
		
		File f = new File(Archivo.getAjustesConexion());
		
		if (f.exists()){
			
			try(FileReader fr = new FileReader(f)) {
				
				ajustes.load(fr);
			
			} catch (FileNotFoundException e) {
			
				e.printStackTrace();
			
			} catch (IOException e) {
			
				e.printStackTrace();
			
			} catch (Exception e1) {
				
				e1.printStackTrace();
			}
			
			return ajustes;
		
		} else {

				try (FileWriter fw = new FileWriter(f)){

					ajustes.store(fw, Hora.ahora());
				
				} catch (Exception e1) {
				
					return ajustes;
				}
				
				return ajustes;
		
		}
	
	}
	
	public void putMensajesConexion(String mensaje,Color color){
		
		// Runs later on the display thread, so callers need not be on the UI thread.
		Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				
				int esperas = 0;

				// Waits 500 ms per check. After 21 sleeps, about 10.5 s, with the flag still set,
				// the message is dropped.
				while (escribiendoTabla){
					
					if (esperas > 20) {
						
						return;
					}
					
					try {
						
						Thread.sleep(500);
					
						} catch (InterruptedException e) {
					
						e.printStackTrace();
					}
					
					esperas++;
				}

				escribiendoTabla = true;
				
				try{
					
					// If the table has been disposed, getTblMsg returns null; the resulting
					// exception is caught and the flag is cleared.
					TableItem t = new TableItem (getTblMsg(), SWT.NONE);
					
					// The new blank row goes at the end, and each row is copied one place down
					// from the bottom up. For example, A, B plus blank becomes A, A, B, and then B
					// is moved and row 0 is overwritten with the new message, giving new, A, B.
					if (getTblMsg().getItemCount() > 2){
					
						for (int i = getTblMsg().getItemCount()-2; i >= 0;i--){
							
							TableItem tSup = getTblMsg().getItem(i);
							TableItem tInf = getTblMsg().getItem(i+1);
							
							for (int j = 0; j < getTblMsg().getColumnCount();j++){
								tInf.setText(j,tSup.getText(j));
							}
							
							tInf.setForeground(tSup.getForeground());
							tInf.setBackground(tSup.getBackground());
							
						}
					
					} else {
						
						// With exactly two rows only row 0 is copied down. With one row, the table
						// was empty before and row 0 is simply filled.
						if (getTblMsg().getItemCount() == 2){
							
							TableItem tSup = getTblMsg().getItem(0);
							TableItem tInf = getTblMsg().getItem(1);
							
							for (int j = 0; j < getTblMsg().getColumnCount();j++){
								tInf.setText(j,tSup.getText(j));
							}
							
							tInf.setForeground(tSup.getForeground());
							tInf.setBackground(tSup.getBackground());

						}
						
					}
					
					
					// Row 0 now holds a stale copy, or is blank, and receives the timestamp and
					// the message.
					t = getTblMsg().getItem(0);
					
					if (t != null) t.setForeground(color);
					
					t.setText(0,Hora.ahora());
					t.setText(1,mensaje);
					
					if (escribiendoTabla) escribiendoTabla = false;
					
				} catch (Exception e) {
					
					if (escribiendoTabla) escribiendoTabla = false; 
					
					e.printStackTrace();
				}
				
			}
			
			
		});

		
	}


	/**
	 * Same row shifting as the single-message variant, but column i receives msg[i], so the caller
	 * supplies the time text and message in column order.
	 */
	public void putMensajesConexion(String[] msg,Color color){
		
		Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				
				int esperas = 0;

				while (escribiendoTabla){
					
					if (esperas > 20) {
						
						return;
					}
					
					try {
						
						Thread.sleep(500);
					
						} catch (InterruptedException e) {
					
						e.printStackTrace();
					}
					
					esperas++;
				}

				escribiendoTabla = true;
				
				try{
					
					TableItem t = new TableItem (getTblMsg(), SWT.NONE);
					
					if (getTblMsg().getItemCount() > 2){
					
						for (int i = getTblMsg().getItemCount()-2; i >= 0;i--){
							
							TableItem tSup = getTblMsg().getItem(i);
							TableItem tInf = getTblMsg().getItem(i+1);
							
							for (int j = 0; j < getTblMsg().getColumnCount();j++){
								tInf.setText(j,tSup.getText(j));
							}
							
							tInf.setForeground(tSup.getForeground());
							tInf.setBackground(tSup.getBackground());
				
						}
					
					} else {
						
						if (getTblMsg().getItemCount() == 2){
							
							TableItem tSup = getTblMsg().getItem(0);
							TableItem tInf = getTblMsg().getItem(1);
							
							for (int j = 0; j < getTblMsg().getColumnCount();j++){
								tInf.setText(j,tSup.getText(j));
							}
							
							tInf.setForeground(tSup.getForeground());
							tInf.setBackground(tSup.getBackground());
		
						}
						
					}
					
					
					t = getTblMsg().getItem(0);
					t.setForeground(color);
					
					for (int i = 0; i < msg.length;i++){
					
						t.setText(i,msg[i]);
						
					}
					
					if (escribiendoTabla) escribiendoTabla = false;
					
				} catch (Exception e) {
					
					if (escribiendoTabla) escribiendoTabla = false; 
					
					e.printStackTrace();
				}
				
			}
			
			
		});

		
	}
	
	/**
	 * Returns null once the table has been disposed, so UI work queued after the editor closes
	 * does not touch a dead widget.
	 */
	public Table getTblMsg() {
		
		if ((tblMsg != null) && (!tblMsg.isDisposed())){
			
			return tblMsg;
		
		}
		
		return null;
		
	}



	public Text getTxtIP() {
		return txtIP;
	}
	
	
	
}
