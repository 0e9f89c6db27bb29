/*
 * Shows e-mail accounts in an Eclipse editor as a two-column tree: the root "Red" holds one item
 * per account, and each account holds one row per property. Account data arrives as Properties
 * through setItemtoCuenta, which builds or refreshes the rows and keeps each Properties object in
 * propCuentas under the account id. Clicking a leaf row opens an inline text, combo or checkbox
 * editor. Committing that editor writes into the same Properties object and puts a change icon in
 * the account's second column. The pop-up menu creates and disposes its items to fit the
 * selection. Create, delete, save and refresh actions go to the client of the navigator set with
 * setNavegador, which must be set before the menu is first shown.
 */
package velvalix.editors.correo;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import velvalix.colores.Colores;
import velvalix.view.VistaNavegador;
import spgn.pgn.opc.tag.serverssh.UtilSSH;

public class EditorCorreo extends EditorPart {
	//VARIABLES DE TRABAJO
	TreeItem t;
	
	/**
	 * These keys name both the Properties entries and the first-column text of property rows, so
	 * the menu and mouse listeners pick their behaviour by matching row text against them.
	 */
	public static final String nodoCUENTAS = "cuentas";
	public static final String nodoEMAIL = "email";
	public static final String nodoID = "id"; //NOMBRE DE LA CONFIGURACION
	public static final String nodoDESCRIPCION = "desc"; //DESCRIPCION DE LA CUENTA
	public static final String nodoUSUARIO = "usu"; //USUARIO DE LA CUENTA DE CORREOSERVER
	public static final String nodoPASWORD = "pwd"; //PWD DE LA CUENTA DE CORREOSERVER
	public static final String nodoSERVIDOR = "srv"; //DIRECCIÓN DEL SMTP,IMAP O POP
	public static final String nodoPUERTO = "pto"; //PUERTO DEL SMTP, IMAP O POP
	public static final String nodoSEGURIDAD = "sgs";// DE NADA, SSL/TLS o STARTTLS
	public static final String nodoAUTENTIFICAR = "aut"; //Ponemos true o false
	public static final String nodoACTIVA = "act";// Si está activa o no
	public static final String sgsNO = "NO";
	public static final String sgsSSL_TLS = "SSL/TLS";
	public static final String sgsSTARTTLS = "STARTTLS";
	public static final String nodoLOG = "log";
	/**
	 * Never shown as a row; only its value chooses the account icon in ponIconoEstadoCuenta.
	 */
	public static final String nodoError = "error";
	
	/**
	 * Display order of property rows; getOrden returns the index here, and a key not listed gets
	 * -1 and sorts before all listed keys.
	 */
	String[] posicionOrden = {
			nodoID,
			nodoACTIVA,
			nodoDESCRIPCION,
			nodoUSUARIO,
			nodoPASWORD,
			nodoSERVIDOR,
			nodoPUERTO,
			nodoSEGURIDAD,
			nodoAUTENTIFICAR,
			nodoLOG
	};
	
	boolean dirty = false;
	private Composite parent;
	private Display display;
	private Composite compGen;
	private Tree treeMail;
	private TreeItem tRaiz;
	private ToolBar tb;
	private Color colorFondoDispositivos;
	private ToolItem btnActualizar;
	//PROPIEDADES DE CADA CUENTA, POR SU ID
	private Hashtable<String,Properties> propCuentas = new Hashtable<String,Properties>();
	
	/**
	 * Rows whose key is listed here are read-only: they get the eye icon, and the mouse handler
	 * opens no editor for them.
	 */
	String[] camposVisualizar = {
			nodoLOG
	};
	
	private VistaNavegador navegador;

	private Menu menu;
	private MenuItem miModificar;
	private MenuItem miEliminaTimer;
	private MenuItem miCreaCuenta;
	private MenuItem miVerClave;
	private Image imgOjo;
	private Image imgLapiz;
	
	//IMAGENES
	private Image imgDir;
	private Image imagenActualizar;
	private Image imgMail;
	private Image imgMailAviso;
	private Image imgDistinto;
	

	public EditorCorreo() {
	}
	
	@Override
	public void dispose() {
		if(imgOjo!=null && !imgOjo.isDisposed())imgOjo.dispose();
		if(imgDir!=null && !imgDir.isDisposed())imgDir.dispose();
		if(imgLapiz!=null && !imgLapiz.isDisposed())imgLapiz.dispose();
		if(imagenActualizar!=null && !imagenActualizar.isDisposed())imagenActualizar.dispose();
		if(imgMail!=null && !imgMail.isDisposed())imgMail.dispose();
		if(imgMailAviso!=null && !imgMailAviso.isDisposed())imgMailAviso.dispose();
		if(imgDistinto!=null && !imgDistinto.isDisposed())imgDistinto.dispose();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {

	}

	@Override
	public void doSaveAs() {

	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		// With no layout on parent, the resize listener below places the toolbar and tree by hand.
		parent.setLayout(null);
		display = parent.getDisplay();
		
		compGen = new Composite(parent, SWT.NONE);
		compGen.setLayout(new FillLayout(SWT.VERTICAL));
		
	    treeMail= new Tree(compGen, SWT.BORDER);
		treeMail.setHeaderVisible(true);
		GridData gdArbol = new GridData();
		gdArbol.grabExcessVerticalSpace=true;
		gdArbol.minimumHeight=500;
		treeMail.setLayoutData(gdArbol);
		TreeColumn colNombre = new TreeColumn(treeMail, SWT.LEFT);
		colNombre.setWidth(200);
		colNombre.setResizable(true);
		colNombre.setText("");
		
		TreeColumn colValor = new TreeColumn(treeMail, SWT.LEFT);
		colValor.setWidth(500);
		colValor.setResizable(true);
		colValor.setText("Valor");
		treeMail.setHeaderBackground(Colores.cAzulCeleste);
		
		// Tree depth carries meaning: root, then accounts, then property rows, and the menu logic
		// tests parents to tell these levels apart.
		tRaiz = new TreeItem(treeMail, SWT.NONE);
		tRaiz.setText("Red");
		if(imgDir ==null) {
			imgDir= getImage(display, "/icons/spgn/png/red_Ok16x16.png");
		}
		tRaiz.setImage(imgDir);
		
		createToolBar(parent);
		createMenus(parent);
		
		// Example: a parent of 800x600 gives the toolbar 0,0,800,25 and the tree area
		// 0,25,800,575.
		parent.addListener(SWT.Resize, e->{
			compGen.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height-25);
			tb.setBounds(0,0,parent.getBounds().width, 25); 
		});
		
		addListenerArbol();
	}
	
	private void createMenus(Composite contenedor) {
		// Items start in their fullest set; menuShown disposes those that do not fit the
		// selection, and menuHidden creates them again.
		menu = new Menu(treeMail.getShell(), SWT.POP_UP);
		setEnableModificar(true);
		setEnableEliminaMail(true);
		setEnableCreaEmail(true);
		setEnableVerClaves(true);
		treeMail.setMenu(menu);
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// When the navigator is not connected, items are only greyed out; the local-root
				// check below may then dispose some of them outright.
				if(!navegador.isConected()) {
					miCreaCuenta.setEnabled(false);
					miEliminaTimer.setEnabled(false);
					miModificar.setEnabled(false);
					if(miVerClave!=null && !miVerClave.isDisposed())
						miVerClave.setEnabled(false);
				}
				
				// Returns before the selection tests, so VER CLAVE keeps whatever state menuHidden
				// last gave it.
				if(!navegador.getRaizLocal().isConectado()) {
					setEnableModificar(false);
					setEnableEliminaMail(false);
					setEnableCreaEmail(false);
					return;
				}
										
				if(treeMail.getSelectionCount()<=0)
					return;
				TreeItem ti = treeMail.getSelection()[0];

				// CREAR CUENTA stays only when the root itself is selected.
				if(!ti.equals(tRaiz))
					setEnableCreaEmail(false);
				
				// ELIMINAR stays only for account items, meaning direct children of the root.
				if(ti.getParentItem()==null || !ti.getParentItem().equals(tRaiz))
					setEnableEliminaMail(false);
				
				if(ti.getText().equals(nodoPASWORD))
					setEnableVerClaves(true);			
				else
					setEnableVerClaves(false);

				// The second-column image is set only on an account item, and only as imgDistinto
				// after an edit, so GUARDAR CAMBIOS appears just for an account with uncommitted
				// changes.
				if(ti.getImage(1)==null)
					setEnableModificar(false);
			}
			
			@Override
				public void menuHidden(MenuEvent e) {
					setEnableModificar(true);
					setEnableEliminaMail(true);
					setEnableCreaEmail(true);
					setEnableVerClaves(true);
					for(MenuItem mi:menu.getItems()) mi.setEnabled(true);
				}
			});
		
	}
	
	/**
	 * With no selection, or with the root selected, nothing is created. The label is VER CLAVE
	 * while the row's value is blank and OCULTAR CLAVE once the value is shown. The item is
	 * appended at the end of the menu.
	 */
	private void setEnableVerClaves(boolean b) {
		if(b) {
			if(treeMail.getSelectionCount()<=0) return;
			TreeItem t = treeMail.getSelection()[0];
			if(t.getParentItem()==null) return;
			String texto;
			String txt = t.getText(1);	           
			if(txt==null ||
					txt.isBlank() || 
					txt.isEmpty()) {
				texto="VER CLAVE";
			}
			else
			{
				texto="OCULTAR CLAVE";
			}
			if(miVerClave==null || miVerClave.isDisposed()) {
				miVerClave = new MenuItem(menu, SWT.PUSH, menu.getItemCount());
				miVerClave.addListener(SWT.Selection, e->listenerVerClave());
			}
			miVerClave.setText(texto);
		}else {
			if(miVerClave!=null && !miVerClave.isDisposed()) {
				miVerClave.dispose();
			}
		}
	}
	
	/**
	 * The password value is never written into the row by setItemtoCuenta, so this toggles between
	 * the stored value from propCuentas, looked up by the parent account's text, and a blank cell.
	 * It then relabels the menu item.
	 */
	private void listenerVerClave() {
		if(treeMail.getSelectionCount()<=0) return;
		TreeItem t = treeMail.getSelection()[0];
		if(!t.getText().equals(nodoPASWORD))
			return;
		String id = t.getParentItem().getText();		
		String pw = propCuentas.get(id).getProperty(nodoPASWORD);
		String txt = t.getText(1);	
		if(txt==null || txt.isEmpty() || txt.isBlank()) {
			t.setText(1, pw);
		}else {
			t.setText(1, "");
		}
		setEnableVerClaves(true);
	}
	
	private void setEnableCreaEmail(boolean b) {
		if(b) {
			if(miCreaCuenta==null || miCreaCuenta.isDisposed()) {
				miCreaCuenta = new MenuItem(menu, SWT.PUSH, menu.getItemCount());
				miCreaCuenta.setText("CREAR CUENTA");
				miCreaCuenta.addListener(SWT.Selection, e-> listenerCreaCuenta());							
			}
		}else {
			if(miCreaCuenta!=null && !miCreaCuenta.isDisposed()) {
				miCreaCuenta.dispose();
			}
		}
	}
	
	private void listenerCreaCuenta() {
		InputDialog dlg = new InputDialog(parent.getShell(), "CREAR NUEVA ", "ESCRIBE EL NOMBRE DE LA NUEVA CUENTA", "", null);	
		int valor = dlg.open();
		// InputDialog.open returns 0 for OK, so Cancel or closing the dialog sends nothing.
		if(valor!=0)return;
		if(dlg.getValue().isEmpty()) return;
		// The account name is sent as bytes in the platform default charset, and the tree is
		// disabled straight after.
		navegador.getCliente().solicita(UtilSSH.opeCreaEmail,dlg.getValue().getBytes());
		setEnableControl(false);
	}
	
	private void setEnableEliminaMail(boolean b) {
		if(b) {
			if(miEliminaTimer==null || miEliminaTimer.isDisposed()) {
				miEliminaTimer = new MenuItem(menu, SWT.PUSH, menu.getItemCount());
				miEliminaTimer.setText("ELIMINAR");
				miEliminaTimer.addListener(SWT.Selection, e-> listenerEliminaTimer());							
			}
		}else {
			if(miEliminaTimer!=null && !miEliminaTimer.isDisposed()) {
				miEliminaTimer.dispose();
			}
		}		
	}
	
	private void listenerEliminaTimer() {
		if(treeMail.getSelectionCount()<=0) return;
		TreeItem t = treeMail.getSelection()[0];
		if(!t.getParentItem().equals(tRaiz))
			return;
		MessageBox mb = new MessageBox(parent.getShell(),SWT.YES|SWT.NO);
		mb.setMessage("QUIERES ELIMINAR LA CUENTA "+" (" + t.getText()+")");
		int opcion = mb.open();
		if(opcion!=SWT.YES) return;
		// The account item is disposed locally right after the request is sent, without waiting
		// for any reply.
		navegador.getCliente().solicita(UtilSSH.opeEliminaEmail, t.getText().getBytes());
		setEnableControl(false);
		t.dispose();		
	}
	
	private void setEnableModificar(boolean b) {
		if(b) {
			if(miModificar==null || miModificar.isDisposed()) {
				// Inserted at index 0 so it always heads the menu, unlike the other items, which
				// are appended.
				miModificar = new MenuItem(menu, SWT.PUSH, 0);
				miModificar.setText("GUARDAR CAMBIOS");
				miModificar.addListener(SWT.Selection, e->listenerModificaEmail());							
			}
		}else {
			if(miModificar!=null && !miModificar.isDisposed()) {
				miModificar.dispose();
			}
		}
	}
	
	private void listenerModificaEmail() {
		if(treeMail.getSelectionCount()<=0)return;
		TreeItem ti = treeMail.getSelection()[0];
		Properties p = propCuentas.get(ti.getText());
		// Builds a single string from the account item's text followed by the fields, joined by
		// "','" with no outer quotes. The port comes before the server here, unlike in
		// posicionOrden. A missing key becomes the text null. Example:
		// a,a,d,u,p,587,s,NO,true,true are joined as
		// a','a','d','u','p','587','s','NO','true','true.
		String datos = ti.getText() + "','"+ p.getProperty(nodoID) + "','"
				+ p.getProperty(nodoDESCRIPCION) + "','"
				+ p.getProperty(nodoUSUARIO) + "','"
				+ p.getProperty(nodoPASWORD) + "','"
				+ p.getProperty(nodoPUERTO) + "','"
				+ p.getProperty(nodoSERVIDOR) + "','"
				+ p.getProperty(nodoSEGURIDAD) + "','"
				+ p.getProperty(nodoACTIVA) +"','"			
				+ p.getProperty(nodoAUTENTIFICAR);
		navegador.getCliente().solicita(UtilSSH.opeModificaEmail, datos.getBytes());
		setEnableControl(false);	
	}

	/**
	 * Nothing in this class calls it with true; each menu action turns the tree off after sending
	 * its request.
	 */
	public void setEnableControl(boolean b) {
		treeMail.setEnabled(b);
	}
	
	private String getStringDeProperties(Properties p) {
	     try(StringWriter sw = new StringWriter()){
	    	 // Properties.store writes a comment line and a date line before the entries; on
	    	 // IOException the method returns null.
	    	 p.store(sw, "");
	    	 String resultado = sw.toString();
	    	 return resultado;
	     }catch(IOException ioe) {
	    	 ioe.printStackTrace();
	     }
		return null;
	}
	
	public Image getImage(Display display, String pathImg) {		
		try {
			// Lee la imagen como stream y la crea con SWT
			InputStream is = this.getClass().getResourceAsStream(pathImg);
			Image im = new Image(display, is);
			is.close();
			return im;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image with name [" + pathImg + "]", e);
		}
	}
	
	public VistaNavegador getNavegador() {
		return navegador;
	}

	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}
	
	private void msgNoConectado() {
		MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE);
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();					
	}

	private void createToolBar(Composite contenedor) {
		tb = new ToolBar(parent, SWT.BORDER);
		tb.setLayout(new FillLayout());
		tb.setBackground(colorFondoDispositivos);

		btnActualizar = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		if(imagenActualizar==null) {
			imagenActualizar=getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		}
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.setImage(imagenActualizar);
		
		//LISTENER DE CONEXION AL SERVIDOR
		btnActualizar.addListener(SWT.Selection, e->{
			if(getNavegador()==null) {
				setNavegador(null);
			}
			// Refresh runs only when a navigator is set and it reports a connection; otherwise a
			// message box is shown.
			if(navegador == null || !navegador.isConected()) {
				msgNoConectado();
				return;
			}
			listenerSincroMail();		
		});
		
		btnActualizar.addDisposeListener(e->{
			// Disposes the shared refresh image together with the button; dispose() skips it if it
			// is already gone.
			btnActualizar.getImage().dispose();
		});
		
		tb.pack();
	}

	//************************************************
	//LISTENER DE LOS ENVIOS
	//************************************************
	private void listenerSincroMail() {
		// The list operation is sent with no payload.
		getNavegador().getCliente().solicita(UtilSSH.opeListaEmail,null);
	}
	
	@Override
	public void setFocus() {

	}
	
	/**
	 * Linear search over the root's direct children, comparing column-0 text exactly; a null or
	 * empty id returns null without searching.
	 */
	private TreeItem getItemById(String nombre) {
		if(nombre==null || nombre.isEmpty()) return null;
		for(int i=0;i<tRaiz.getItemCount();i++) {
			TreeItem ti = tRaiz.getItem(i);
			if(ti!=null && ti.getText(0).equals(nombre)) {
				return ti;
			}
		}
		return null;
	}
	
	private int getOrden(String o1) {
		for(int i=0;i<posicionOrden.length;i++) {
			if(posicionOrden[i].equals(o1))
				return i;
		}
		return -1;
	}
	
	/**
	 * Ignores input without a usable id. A new account is inserted at index 0 of the root. Keys
	 * except the error key are sorted by posicionOrden, existing rows are reused by name and
	 * missing ones are appended. The stored Properties are replaced with this object, so any
	 * uncommitted edits to the old one are dropped.
	 */
	public void setItemtoCuenta(Properties p) {
		String id = p.getProperty(nodoID);
		if(id==null || id.isBlank() || id.isEmpty()) return;
		t = getItemById(id);
		if(t==null) {
			t = new TreeItem(tRaiz, SWT.NONE,0);
			t.setText(p.getProperty(nodoID));
		}
		Vector<String>claves = new Vector<String>();
		for(Map.Entry<Object, Object>e:p.entrySet()) {
			String key = (String)e.getKey();
			claves.add(key);
			// Each key is added first, so removing the error key right away leaves it out of the
			// list; Vector.remove(Object) drops its first occurrence.
			if(key.equals(nodoError)) {
				claves.remove(nodoError);
			}
		}
		
		// Subtraction cannot overflow because indexes run only from -1 to 9. Example: keys srv, x,
		// id sort as x (-1), id (0), srv (5).
		Collections.sort(claves, (o1,o2)->{
			int pos1 = getOrden(o1);
			int pos2 = getOrden(o2);
			return pos1-pos2;
		});
		//IMAGEN DE QUE LAS PROPIEDADES HAN CAMBIADO
		if(t.getImage(1)!=null && t.getImage(1).equals(imgDistinto))
			t.setImage(1, null);
		claves.forEach(clave->{
			TreeItem hijo = getItemByNombre(t, clave);
			if(hijo==null) {
				hijo = new TreeItem(t, SWT.NONE);
			}
			hijo.setText(clave.trim());
			// The password row keeps whatever text it already has, blank unless VER CLAVE revealed
			// it, so fresh data never puts the password on screen.
			if(!clave.equals(nodoPASWORD)) 
				hijo.setText(1,p.getProperty(clave));
			ponIconoProp(hijo);
		});
		// Stores the caller's object itself, so later inline edits change that same Properties
		// instance.
		propCuentas.put(id, p);
		ponIconoEstadoCuenta(t,p);		
		t = null;
	}
	
	private TreeItem getItemByNombre(TreeItem t, String id) {
		for(int i=0;i<t.getItemCount();i++) {
			String textoActual = t.getItem(i).getText().trim();
			String textoBuscado = id.trim();
			if(textoActual.equals(textoBuscado))
				return t.getItem(i);
		}
		return null;
	}
	
	private void ponIconoEstadoCuenta(TreeItem t, Properties p) {
		String error = p.getProperty(EditorCorreo.nodoError );
		// A missing error key counts as an error, just like "true"; only another value, such as
		// "false", gives the normal mail icon and clears the red background.
		if(error==null || error.equals("true")){
			if(imgMailAviso==null) {
				imgMailAviso = getImage(display, "/icons/spgn/png/eMailAviso16x16.png");
			}
			t.setImage(imgMailAviso);
			t.setBackground(0, Colores.cRojo);
		}else {
			if(imgMail==null) {
				imgMail = getImage(display, "/icons/spgn/png/eMail16x16.png");
			}
			t.setImage(imgMail);
			t.setBackground(0, null);
		
		}
	}
	
	/**
	 * Returns the index of the first child whose text sorts after nombre, ignoring case, or the
	 * child count. Example: children alfa and Delta with nombre beta give 1.
	 */
	private int getPosicionInsertar(String nombre, TreeItem parent) {
		for (int i = 0; i < parent.getItemCount(); i++) {
	        String actual = parent.getItem(i).getText();
	        if (actual.compareToIgnoreCase(nombre) > 0) {
	            return i;
	        }
	    }
	    return parent.getItemCount();
	}
	
	/**
	 * Sets the column-0 icon and the column-1 background: grey with an eye for read-only keys,
	 * white with a pencil for the rest.
	 */
	private void ponIconoProp(TreeItem tI) {
		boolean visualizar = false;
		for(String campo:this.camposVisualizar) {
			if(campo.equals(tI.getText(0))) {
				visualizar=true;
				break;
			}
		}
		if(visualizar) {
			if(imgOjo==null) {
				imgOjo = getImage(display, "/icons/spgn/png/OjoReal16x16.png");
			}
			tI.setBackground(1, Colores.cGris03);
			tI.setImage(imgOjo);
		}else {
			if(imgLapiz==null) {
				imgLapiz= getImage(display, "/icons/spgn/treeDispositivos/lapizSimple16x16.png");
			}
			tI.setBackground(1, Colores.cBlanco);
			tI.setImage(imgLapiz);
		}
	}
	
	/**
	 * Returns true when the key is listed in camposVisualizar, which makes the mouse handler skip
	 * editing that row.
	 */
	private boolean noVisualizar(String key) {
		boolean visualizar = false;
		for(String campo:this.camposVisualizar) {
			if(campo.equals(key)) {
				visualizar=true;
				break;
			}
		}		
		return visualizar;
	}
	
	private void addListenerArbol() {
		 // A single TreeEditor is shared, and each click builds a new control for it; the helpers
		 // dispose that control when editing ends.
		 TreeEditor editor = new TreeEditor(treeMail);
	     editor.horizontalAlignment = SWT.LEFT;
	     editor.grabHorizontal = true;
	     
	     treeMail.addMouseListener(new MouseAdapter() {
	    	 
			@Override
			public void mouseDown(MouseEvent e) {
				if(e.button!=1)return;
				if(treeMail.getSelectionCount()<=0)return;
				TreeItem item = treeMail.getSelection()[0];
				//Si tiene nodos hijos retorna
				if(item.getItemCount()>0) return;
				if(noVisualizar(item.getText())) return;
				if(item.getParentItem()==null) return;
				if(item.getText().equals("local")) return;
				// An id must start with a letter followed by letters or digits: cuenta1 passes,
				// 1cuenta does not.
				if(item.getText().equals(nodoID)) setEditorArbolText(item, editor,"^([A-Za-z])+([A-Za-z0-9])*$");
				else if(item.getText().equals(nodoDESCRIPCION)) setEditorArbolText(item, editor,"^(?!.*(::|%%))[^&<>]*$");//Texto sin ::, %%, &, < ni >
				else if(item.getText().equals(nodoUSUARIO)) setEditorArbolText(item, editor,"");
				else if(item.getText().equals(nodoPASWORD)) setEditorArbolText(item, editor,"");
				else if(item.getText().equals(nodoSERVIDOR)) setEditorArbolText(item, editor,"");
				else if(item.getText().equals(nodoPUERTO)) setEditorArbolText(item, editor,"^\\d+$");
				else if(item.getText().equals(nodoSEGURIDAD)) {
					String[] opciones = {sgsNO,sgsSSL_TLS,sgsSTARTTLS};
					setEditorCombo(item, editor, opciones);
				}
				else if(item.getText().equals(nodoAUTENTIFICAR)) {
					setEditorCheck(editor,item, "true", "false");
				}
				else if(item.getText().equals(nodoACTIVA)) {
					setEditorCheck(editor,item, "true", "false");
				}
				
			}

       });
	}
	
	/**
	 * A checkbox over column 1 reflects whether the cell equals opcionSI. The cell text is painted
	 * white so it hides behind the box. Focus loss or Return commits, while Escape only closes the
	 * box. The text colour is reset to black in each case.
	 */
	private void setEditorCheck(TreeEditor editor,TreeItem item,String opcionSI, String opcionNO) {
		Button btn = new Button(treeMail, SWT.CHECK);
		//COMPROBAMOS SI VAMOS A PONER EL VALOR OPCION SI
		if(item.getText(1).trim().equals(opcionSI))
			btn.setSelection(true);
		else
			btn.setSelection(false);
		
		item.setForeground(1, Colores.cBlanco);
		
		Listener textListener = new Listener () {
	        @Override
			public void handleEvent (Event e) {
	          switch (e.type) {
	            case SWT.FocusOut:
	            	ponValor (btn,item);
	            	btn.dispose ();
	            	item.setForeground(1, Colores.cNegro);
	              break;
	            case SWT.Traverse:
	              switch (e.detail) {
	                case SWT.TRAVERSE_ESCAPE:
	                	btn.dispose ();
	                	item.setForeground(1, Colores.cNegro);
	                  e.doit = false;
	                  break;
	                case SWT.TRAVERSE_RETURN:
	                	ponValor (btn,item);
	                	btn.dispose ();
	                	item.setForeground(1, Colores.cNegro);
	                  e.doit = false;
	                  break;
	              }
	              break;
	          }
	        }
	        
	        // Acts only if the chosen value differs from the cell: it marks the account with
	        // imgDistinto and updates the cell and the Properties entry named by the row text.
	        // setDirty is reached only on the call that first loads imgDistinto.
	        private void ponValor(Button btn, TreeItem item) {
	        	if(btn.getSelection()) {
        			if(!item.getText(1).equals(opcionSI)) {
        				if(imgDistinto==null) {
    						imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
    						setDirty(true);
    					}
        				item.getParentItem().setImage(1, imgDistinto);
        				item.setData(true);
        				item.setText(1, opcionSI);
        				Properties p = propCuentas.get(item.getParentItem().getText());
        				if(p==null)
        					return;
        				p.put(item.getText(), opcionSI);
        			}
        		}else {
        			if(!item.getText(1).equals(opcionNO)) {
        				if(imgDistinto==null) {
    						imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
    						setDirty(true);
    					}
        				item.getParentItem().setImage(1, imgDistinto);
        				item.setData(true);
        				item.setText(1, opcionNO);
        				Properties p = propCuentas.get(item.getParentItem().getText());
        				if(p==null)
        					return;
        				p.put(item.getText(), opcionNO);
        			}
        			
        		}        		
	        }
	      };
	      
		
	      btn.addListener(SWT.FocusOut, textListener);
	      btn.addListener(SWT.Traverse, textListener);
	      editor.setEditor(btn, item, 1);
	      btn.setFocus();
	      
	}
	
	protected void setEditorCombo(TreeItem item, TreeEditor editor,
			String[] s) {
		Combo combo = new Combo(treeMail, SWT.NONE);
		// Preselects the option equal to the cell text, or index 0 when none matches.
		int seleccionado = 0;
		for(int i=0;i<s.length;i++) {
			combo.add(s[i], i);
			if (s[i].equals(item.getText(1)))
				seleccionado=i;
		}
		combo.select(seleccionado);
		combo.setFocus();
		combo.addFocusListener(new FocusAdapter() {
            @Override
			public void focusLost(FocusEvent event) {
            	// Focus loss commits the combo text and marks the account only when it differs
            	// from the cell, then disposes the combo.
            	String valor = combo.getText();
            	if(!valor.equals(item.getText(1))) {
            		if(imgDistinto==null) {
						imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
					}
    				item.getParentItem().setImage(1, imgDistinto);	
            	}    		
                item.setText(1, combo.getText());
                combo.dispose();
                
                //Modificamos la propiedades automaticamente
                Properties p = propCuentas.get(item.getParentItem().getText());
				p.put(item.getText(), valor);
            }
        });
		combo.addKeyListener(new KeyAdapter() {
            @Override
			public void keyPressed(KeyEvent event) {
         	 switch (event.keyCode) {
               case SWT.CR:
            	   // Return commits the same way but leaves the combo open; Escape closes it
            	   // without committing.
            	   String valor = combo.getText();
               	if(!valor.equals(item.getText(1))) {
               		if(imgDistinto==null) {
   						imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
   					}
       				item.getParentItem().setImage(1, imgDistinto);	
               	}    		
                   item.setText(1, combo.getText());
                   
                   //Modificamos la propiedades automaticamente
                   Properties p = propCuentas.get(item.getParentItem().getText());
   				p.put(item.getText(), valor);
   				break;
               case SWT.ESC: combo.dispose(); break;          
             }
           }
         });
		editor.setEditor(combo, item, 1); 
	}
	
	protected void setEditorArbolText(TreeItem item, TreeEditor editor, String patron) {
		//OBTENEMOS EL VALOR COMPLETO
		Text text = new Text(treeMail, SWT.NONE);
		text.setBackground(Colores.cAzulCeleste);
	    text.setText(item.getText(1));
	    text.selectAll();
	    text.setFocus();
	    editor.setEditor(text, item, 1);
	    
	    text.addFocusListener(new FocusAdapter() {
            @Override
			public void focusLost(FocusEvent event) {
            	String valor = text.getText();   
            	if((patron!=null && !patron.isEmpty()) && !valor.matches(patron)) {
            		if(!text.isDisposed())
            			text.dispose();
            		return;
            	}
            	if(!valor.equals(item.getText(1))) {
            		if(imgDistinto==null) {
						imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
					}
    				item.getParentItem().setImage(1, imgDistinto);	
            	}    		
                item.setText(1, valor);
                text.dispose();
                
                //Modificamos la propiedades automaticamente
                Properties p = propCuentas.get(item.getParentItem().getText());
                if(p==null) return;
                // Since the password row is usually blank, a blank commit keeps the stored
                // password and only a non-blank value replaces it.
                if(!item.getText().equals(nodoPASWORD)) {
                	p.put(item.getText(), valor);
                }else {
                	if(!valor.isBlank() && !valor.isEmpty())
                		p.put(item.getText(), valor);
                }
             }
          });
	    
	    text.addKeyListener(new KeyAdapter() {
	          @Override
			public void keyPressed(KeyEvent event) {
	        	 switch (event.keyCode) {
	               case SWT.CR:
	            	  String valor = text.getText();
	              	if((patron!=null && !patron.isEmpty()) && !valor.matches(patron)) {
	            		if(!text.isDisposed())
	            			text.dispose();
	            		return;
	            	}
	              	if(!valor.equals(item.getText(1))) {
	              		if(imgDistinto==null) {
	  						imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
	  						setDirty(true);
	  					}
	      				item.getParentItem().setImage(1, imgDistinto);	
	              	}     
	                item.setText(1, valor);
	                text.dispose();                
	                //Modificamos la propiedades automaticamente
	                Properties p = propCuentas.get(item.getParentItem().getText());
					// Same password rule as on focus loss: a blank value is not stored for the
					// password row.
					if(p!=null && (!item.getText().equals(nodoPASWORD) || !valor.isBlank()))
						p.put(item.getText(), valor);
					
	               case SWT.ESC: text.dispose(); break;
	               
	             }
	           }
	         });
	    
	    // After each key, while the text fails the pattern, the character before the caret is
	    // removed until the text matches or is empty. An empty text stays red. Example: for the
	    // port, 58a with the caret at 3 loses the a and becomes 58, which turns the field white.
	    text.addListener(SWT.KeyUp, e->{
	    	Point cursor = text.getSelection();
	    	if(text.getText().length()==0) {
	    		text.setBackground(Colores.cRojo);
	    	}
	    	while(text.getText().length()>=1) {
	    		String valor = text.getText();
	    		if(patron==null || patron.isEmpty()) {
	    			break;
	    		}
	    		if(valor.matches(patron)) {
	    			text.setBackground(Colores.cBlanco);
	    			return;
	    		}else{
	    			text.setBackground(Colores.cRojo);
	    			cursor = text.getSelection();
	    			// Clamping to 1 keeps substring(0, cursor.x-1) from getting a negative end.
	    			if(cursor.x<1) cursor.x=1;
	    			if(valor.length()>0) {
	    				String txtACopiar= valor.substring(0,cursor.x-1);
		    			if(cursor.x<valor.length())
		    				txtACopiar+= valor.substring(cursor.x);
		    			text.setText(txtACopiar);
		    			if(cursor.x<text.getText().length())
		    				text.setSelection(cursor.x-1);
		    			else
		    				text.setSelection(text.getText().length());
	    			}else {
	    				text.setText("");
	    			}
	    		}
	    	}
	    });
	}

	/**
	 * Firing PROP_DIRTY makes the workbench ask isDirty again.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public boolean isDirty() {
		return false;
	}
	
}
