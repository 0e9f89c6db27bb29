/*
 * An Eclipse editor part that shows mail accounts in a two-column SWT tree under one root item and
 * lets the user edit each account's fields in place. Account data arrives as Properties through
 * setItemtoCuenta, which builds or refreshes one child item per account id and caches the
 * Properties in propCuentas under that id. The in-place editors write changed values back into
 * that cached object and mark the account item as changed. The popup menu and the toolbar send
 * byte-coded requests through the navigator's client, so createPartControl and setNavegador must
 * both run before accounts are loaded or the menu and toolbar are used.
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
import org.eclipse.jface.window.Window;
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
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import velvalix.colores.Colores;
import velvalix.view.VistaNavegador;

public class EditorCorreoBck2025_02_26 extends EditorPart {

	/**
	 * Scratch slot for the account item being filled by setItemtoCuenta. It is a field rather than
	 * a local because that method reassigns it and then reads it inside a lambda, which Java
	 * allows only for fields or effectively final locals. It is reset to null when the method
	 * ends.
	 */
	TreeItem t;

	public static final String nodoCUENTAS = "cuentas";
	public static final String nodoID = "id";
	/**
	 * These keys name the entries of an account's Properties and are also the texts shown in
	 * column 0 of its child rows. The sgs values are the choices offered by the security combo,
	 * and nodoError is read only to pick the account icon, never shown as a row.
	 */
	public static final String nodoEMAIL = "email", nodoDESCRIPCION = "desc", nodoUSUARIO = "usu", nodoPASWORD = "pwd",
			nodoSERVIDOR = "srv", nodoPUERTO = "pto", nodoSEGURIDAD = "sgs", nodoAUTENTIFICAR = "aut",
			nodoACTIVA = "act", sgsNO = "NO", sgsSSL_TLS = "SSL/TLS", sgsSTARTTLS = "STARTTLS", nodoLOG = "log",
			nodoError = "error";

	/**
	 * Display order of an account's child rows, where getOrden returns a key's index here. A key
	 * missing from this list gets -1, so it sorts before every listed key.
	 */
	String[] posicionOrden = { nodoID, nodoACTIVA, nodoDESCRIPCION, nodoUSUARIO, nodoPASWORD, nodoSERVIDOR, nodoPUERTO,
			nodoSEGURIDAD, nodoAUTENTIFICAR, nodoLOG };

	/**
	 * Set only through setDirty.
	 */
	boolean dirty = false;
	private Composite parent;
	private Display display;
	private Composite compGen;
	private Tree treeMail;
	private TreeItem tRaiz;

	private ToolBar tb;
	private Color colorFondoDispositivos;

	private ToolItem btnActualizar;

	/**
	 * Cache of each account's Properties keyed by the account item's text, which is its id.
	 * setItemtoCuenta fills it, the cell editors change it in place, and the save and
	 * show-password actions read from it.
	 */
	private Hashtable<String, Properties> propCuentas = new Hashtable<String, Properties>();

	/**
	 * Fields listed here are shown read-only. ponIconoProp gives them the eye icon and a grey
	 * cell, and the mouse handler never opens an editor on them.
	 */
	String[] camposVisualizar = { nodoLOG };
	private VistaNavegador navegador;
	private Menu menu;
	private MenuItem modificar;
	private MenuItem eliminaTimer;
	private MenuItem creaCuenta;

	private MenuItem verClave;

	/**
	 * IMAGENES
	 * 
	 */
	private Image imgOjo;
	private Image imgLapiz;
	private Image imgDir;
	private Image imagenActualizar;
	private Image imgMail;
	private Image imgMailAviso;
	private Image imgDistinto;

	/**
	 * Every image is loaded lazily and may still be null, hence the null check on each.
	 * imagenActualizar is also disposed by the refresh button's dispose listener, so the
	 * isDisposed checks keep any image from being disposed twice.
	 */
	@Override
	public void dispose() {
		if (imgOjo != null && !imgOjo.isDisposed())
			imgOjo.dispose();
		if (imgDir != null && !imgDir.isDisposed())
			imgDir.dispose();
		if (imgLapiz != null && !imgLapiz.isDisposed())
			imgLapiz.dispose();
		if (imagenActualizar != null && !imagenActualizar.isDisposed())
			imagenActualizar.dispose();
		if (imgMail != null && !imgMail.isDisposed())
			imgMail.dispose();
		if (imgMailAviso != null && !imgMailAviso.isDisposed())
			imgMailAviso.dispose();
		if (imgDistinto != null && !imgDistinto.isDisposed())
			imgDistinto.dispose();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {

	}

	@Override
	public void doSaveAs() {

	}

	/**
	 * Only records the site and input; the input is not inspected.
	 */
	@Override
	public void init(IEditorSite site, final IEditorInput input) throws PartInitException {
		this.setSite(site);
		this.setInput(input);
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Builds the tree with a key column and a value column, plus a single root item that every
	 * account item hangs under. The parent has no layout, so the Resize listener places everything
	 * by hand.
	 */
	@Override
	public void createPartControl(final Composite parent) {
		this.parent = parent;
		parent.setLayout(null);
		display = parent.getDisplay();

		compGen = new Composite(parent, SWT.NONE);
		compGen.setLayout(new FillLayout(SWT.VERTICAL));
		treeMail = new Tree(compGen, SWT.BORDER);
		treeMail.setHeaderVisible(true);
		GridData gd = new GridData();
		gd.grabExcessVerticalSpace = true;
		gd.minimumHeight = 500;
		treeMail.setLayoutData(gd);

		TreeColumn colClave = new TreeColumn(treeMail, SWT.LEFT);
		colClave.setWidth(200);
		colClave.setResizable(true);
		colClave.setText("");

		TreeColumn colValor = new TreeColumn(treeMail, SWT.LEFT);
		colValor.setWidth(500);
		colValor.setResizable(true);
		colValor.setText("Valor");
		tRaiz = new TreeItem(treeMail, SWT.NONE);
		tRaiz.setText("Red");

		if (imgDir == null)
			imgDir = getImage(display, "/icons/spgn/png/red_Ok16x16.png");
		tRaiz.setImage(imgDir);
		createToolBar(parent);
		createMenus(parent);
		parent.addListener(SWT.Resize, e -> {
			// The toolbar takes a fixed 25-pixel strip at the top and the tree area gets the rest.
			// For example, an 800x600 parent gives the toolbar 0,0,800,25 and the tree composite
			// 0,25,800,575.
			compGen.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height - 25);
			tb.setBounds(0, 0, parent.getBounds().width, 25);
		});
		addListenerArbol();
	}

	/**
	 * 
	 * CREACION DE LOS MENUS
	 *
	 * @param padre
	 */
	private void createMenus(final Composite padre) {
		// All four menu items start out present. menuShown then disposes the ones that do not
		// apply to the current state, and menuHidden recreates them, so each time the menu opens
		// it starts from the full set.
		menu = new Menu(treeMail.getShell(), SWT.POP_UP);
		setEnableModificar(true);
		setEnableEliminaMail(true);
		setEnableCreaEmail(true);
		setEnableVerClaves(true);
		treeMail.setMenu(menu);
		menu.addMenuListener(new MenuAdapter() {

			@Override
			public void menuShown(MenuEvent e) {
				// With no connection, every item that sends a request is removed before any
				// selection checks run.
				if (!navegador.getRaizLocal().isConectado()) {
					setEnableModificar(false);
					setEnableEliminaMail(false);
					setEnableCreaEmail(false);
					return;
				}
				if (treeMail.getSelectionCount() <= 0) {
					return;
				}
				TreeItem ti = treeMail.getSelection()[0];
				// An account can only be created while the root item is selected.
				if (!ti.equals(tRaiz)) { // LAS CUENTAS SOLO SE CREAN EN LA RAIZ
					setEnableCreaEmail(false);
				}

				// Delete is offered only for direct children of the root, which are the account
				// items.
				if (ti.getParentItem() == null || !ti.getParentItem().equals(tRaiz)) { // SOLO SE ELIMINAN LAS
																						// CUENTAS DE LA RAIZ
					setEnableEliminaMail(false);
				}
				if (ti.getText().equals(nodoPASWORD)) {
					setEnableVerClaves(true);

				} else
					setEnableVerClaves(false);

				// Save is offered only on an item whose column-1 image is set. The editors set
				// that image, imgDistinto, on the account item after a change, and setItemtoCuenta
				// clears it.
				if (ti.getImage(1) == null) {
					setEnableModificar(false);
				}
			}

			@Override
			public void menuHidden(MenuEvent e) {
				setEnableModificar(true);
				setEnableEliminaMail(true);
				setEnableCreaEmail(true);
				setEnableVerClaves(true);
			}
		});
	}

	/**
	 * VER CLAVES
	 *
	 * @param b
	 */
	private void setEnableVerClaves(boolean b) {
		// When enabling, the label depends on the selected row's value cell: non-blank gives
		// OCULTAR CLAVE and blank gives VER CLAVE. The item is created once and appended at the
		// end, then only its text is updated. With no selection, or with a top-level item
		// selected, the menu is left untouched.
		if (b) {
			if (treeMail.getSelectionCount() <= 0) {
				return;
			}
			TreeItem t = treeMail.getSelection()[0];
			if (t.getParentItem() == null) {
				return;
			}
			t.getParentItem().getText();
			String txt = t.getText(1);
			String texto;
			if (txt != null && !txt.isBlank() && !txt.isEmpty()) {
				texto = "OCULTAR CLAVE";
			} else {
				texto = "VER CLAVE";
			}
			if (verClave == null || verClave.isDisposed()) {
				verClave = new MenuItem(menu, SWT.PUSH, menu.getItemCount());
				verClave.addListener(SWT.Selection, e -> listenerVerClave());

			}
			verClave.setText(texto);
		} else {
			if (verClave != null && !verClave.isDisposed()) {
				verClave.dispose();
			}
		}
	}

	/**
	 * LISTENER DE VER CLAVES
	 *
	 */
	private void listenerVerClave() {
		// Toggles the password row's value cell between the cached password of its account and an
		// empty string. The password starts hidden because setItemtoCuenta never writes it to the
		// cell, so the first use reveals it and the next hides it. The menu label is then
		// refreshed to match.
		if (treeMail.getSelectionCount() <= 0) {
			return;
		}
		TreeItem t = treeMail.getSelection()[0];
		if (!t.getText().equals(EditorCorreoBck2025_02_26.nodoPASWORD)) {
			return;
		}
		String id = t.getParentItem().getText();
		String pw = propCuentas.get(id).getProperty(EditorCorreoBck2025_02_26.nodoPASWORD);
		String txt = t.getText(1);
		if (txt == null || txt.isEmpty() || txt.isBlank()) {
			t.setText(1, pw);
		} else {
			t.setText(1, "");
		}
		setEnableVerClaves(true);
	}

	/**
	 * CREACION DE CUENTA
	 *
	 * @param b
	 */
	private void setEnableCreaEmail(boolean b) {
		if (b) {
			if (creaCuenta == null || creaCuenta.isDisposed()) {
				creaCuenta = new MenuItem(menu, SWT.PUSH, menu.getItemCount());
				creaCuenta.setText("CREAR CUENTA");
				creaCuenta.addListener(SWT.Selection, e -> listenerCreaCuenta());
			}
		} else {
			if (creaCuenta != null && !creaCuenta.isDisposed()) {
				creaCuenta.dispose();
			}
		}

	}

	/**
	 * Cancel or an empty name sends nothing. Otherwise the name's bytes, in the platform default
	 * charset, are sent with code 37 and the tree is disabled until setEnableControl(true) is
	 * called.
	 */
	private void listenerCreaCuenta() {
		InputDialog dlg = new InputDialog(parent.getShell(), "CREAR NUEVA ",
				"ESCRIBE EL NOMBRE DE LA NUEVA CUENTA", "", null);
		int valor = dlg.open();
		if (valor == Window.OK) {
			if (dlg.getValue().isEmpty()) {
				return;
			}
			navegador.getCliente().solicita((byte) 37, dlg.getValue().getBytes());
			setEnableControl(false);
		}
	}

	/**
	 * ELIMINAR EMAIL ESTABLECE MENÚ ELIMINAR
	 * 
	 *
	 * @param b
	 */
	private void setEnableEliminaMail(boolean b) {
		if (b) {
			if (eliminaTimer == null || eliminaTimer.isDisposed()) {
				eliminaTimer = new MenuItem(menu, SWT.PUSH, menu.getItemCount());
				eliminaTimer.setText("ELIMINAR");
				eliminaTimer.addListener(SWT.Selection, e -> listenerEliminaTimer());
			}
		} else {
			if (eliminaTimer != null && !eliminaTimer.isDisposed()) {
				eliminaTimer.dispose();
			}
		}

	}

	/**
	 * LISTENER DE ELIMINAR CUENTA SE ELIMINA LA CUENTA DE LA TABLA CUENTAS DEL
	 * DISPOSITIVO
	 *
	 */
	private void listenerEliminaTimer() {
		if (treeMail.getSelectionCount() <= 0) {
			return;
		}
		TreeItem t = treeMail.getSelection()[0];
		if (!t.getParentItem().equals(tRaiz)) {
			return;
		}
		MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
		mb.setMessage("QUIERES ELIMINAR LA CUENTA" + "  (" + t.getText() + ")");
		int opcion = mb.open();
		if (opcion != SWT.YES)
			return;
		navegador.getCliente().solicita((byte) 39, t.getText().getBytes());
		setEnableControl(false);

		t.dispose();
	}

	/**
	 * MODIFICA CUENTAS EXISTENTES
	 *
	 * @param b
	 */
	private void setEnableModificar(boolean b) {
		// Unlike the other items, which are appended at the end, this one is inserted at index 0
		// so it always heads the menu.
		if (b) {
			if (modificar == null || modificar.isDisposed()) {
				modificar = new MenuItem(menu, SWT.PUSH, 0);
				modificar.setText("GUARDAR CAMBIOS");
				modificar.addListener(SWT.Selection, e -> listenerModificaEmail());
			}
		} else {
			if (modificar != null && !modificar.isDisposed()) {
				modificar.dispose();
			}
		}
	}

	/**
	 * LISTENER DE MODIFICAR CUENTA;
	 *
	 */
	private void listenerModificaEmail() {
		if (treeMail.getSelectionCount() <= 0) {
			return;
		}
		TreeItem ti = treeMail.getSelection()[0];
		Properties p = propCuentas.get(ti.getText());
		String id = ti.getText();
		String datos = ti.getText() + "','" + p.getProperty(EditorCorreoBck2025_02_26.nodoID) + "','"
				+ p.getProperty(EditorCorreoBck2025_02_26.nodoDESCRIPCION) + "','"
				+ p.getProperty(EditorCorreoBck2025_02_26.nodoUSUARIO) + "','"
				+ p.getProperty(EditorCorreoBck2025_02_26.nodoPASWORD) + "','"
				+ p.getProperty(EditorCorreoBck2025_02_26.nodoPUERTO) + "','"
				+ p.getProperty(EditorCorreoBck2025_02_26.nodoSERVIDOR) + "','"
				+ p.getProperty(EditorCorreoBck2025_02_26.nodoSEGURIDAD) + "','"
				+ p.getProperty(EditorCorreoBck2025_02_26.nodoACTIVA) + "','"
				+ p.getProperty(EditorCorreoBck2025_02_26.nodoAUTENTIFICAR);

		navegador.getCliente().solicita((byte) 38, datos.getBytes());
		setEnableControl(false);
	}

	/**
	 * Enabling or disabling the whole tree is how the request actions block input while a request
	 * is pending.
	 */
	public void setEnableControl(boolean b) {
		treeMail.setEnabled(b);
	}

	/**
	 * Serializes with Properties.store, so the text starts with the comment and timestamp lines
	 * that store writes. Returns null if writing fails.
	 */
	private String getStringDeProperties(Properties p) {
		try (StringWriter sw = new StringWriter()) {
			p.store(sw, "");
			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads a classpath resource as an SWT image, and the caller owns it and must dispose it. Any
	 * failure, including a missing resource that yields a null stream, is rethrown as a
	 * RuntimeException naming the path.
	 */
	public Image getImage(Display display, String pathImg) {
		try {
			InputStream is = getClass().getResourceAsStream(pathImg);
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

	/**
	 * CREACION DE LA BARRA DE HERRAMIENTAS
	 *
	 * @param padre
	 */
	private void createToolBar(Composite padre) {
		// The toolbar is created on the parent field, which createPartControl sets before calling
		// this method.
		tb = new ToolBar(parent, SWT.BORDER);
		tb.setLayout(new FillLayout());
		tb.setBackground(colorFondoDispositivos);

		btnActualizar = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		if (imagenActualizar == null)
			imagenActualizar = getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.setImage(imagenActualizar);
		btnActualizar.addListener(SWT.Selection, e -> {
			if (getNavegador() == null)
				setNavegador(null);
			listenerSincroMail();
		});
		// The button's image is released when the button is disposed.
		btnActualizar.addDisposeListener(e -> btnActualizar.getImage().dispose());
		tb.pack();
	}

	/**
	 * SOLICITA LA SINCRONIZACION DE LOS CORREOS
	 *
	 */
	private void listenerSincroMail() {
		// Sends code 36 with no payload.
		getNavegador().getCliente().solicita((byte) 36, null);
	}

	@Override
	public void setFocus() {

	}

	/**
	 * DEVUELVE UN TreeItem DEL ÁRBOL ARBOL A PARTIR DE SU NOMBRE
	 *
	 * @param nombre
	 * @return
	 */
	private TreeItem getItemById(String nombre) {
		// Searches only the root's direct children, matching column 0 exactly. A null or empty
		// name returns null without searching.
		if (nombre == null || nombre.isEmpty()) {
			return null;
		}
		for (int i = 0; i < tRaiz.getItemCount(); i++) {
			TreeItem ti = tRaiz.getItem(i);
			if (ti != null) {
				if (ti.getText(0).equals(nombre)) {
					return ti;
				}
			}
		}
		// NO LO HA ENCONTRADO
		return null;
	}

	/**
	 * Returns the key's index in posicionOrden, or -1 when the key is absent, and that -1 decides
	 * where unlisted keys go in the sort.
	 */
	private int getOrden(String o1) {
		for (int i = 0; i < posicionOrden.length; i++) {
			if (posicionOrden[i].equals(o1)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * PONE LAS PROPIEDADES DEL OBJETO p EN EL NODO ID DE LA RAIZ, SI NO EXISTE ESE
	 * ID LO CREA
	 *
	 * @param p
	 */
	public void setItemtoCuenta(Properties p) {
		String id = p.getProperty(nodoID);

		if (id == null || id.isBlank() || id.isEmpty())
			return;
		t = getItemById(id);
		if (t == null) {
			t = new TreeItem(tRaiz, SWT.NONE, 0);
			t.setText(p.getProperty(nodoID));
		}
		Vector<String> v = new Vector<String>();
		for (Map.Entry<Object, Object> e : p.entrySet()) {
			String key = ((String) e.getKey());
			if (key.equals(nodoError)) { // ES EL NODO DE ERROR, NO SE MUESTRA
				continue;
			}
			v.add((String) e.getKey());
		}

		// Subtraction is safe here because every order value lies between -1 and the list length.
		// For example, the keys email, pto and id get -1, 6 and 0, which sorts them into email,
		// id, pto.
		Collections.sort(v, (o1, o2) -> {
			int v1 = getOrden(o1);
			int v2 = getOrden(o2);
			return (v1 - v2);
		});
		// ANTES DE PONER NUEVOS VALORES PONEMOS A null EL ICONO
		if (t.getImage(1) != null)
			if (t.getImage(1).equals(imgDistinto)) {
				// Fresh data replaces any local edits, so the changed mark is cleared, and with it
				// the save menu item's reason to appear.
				t.setImage(1, null);
			}
		/**
		 * CARGAMOS LAS PROPIEDADES DE LA CUENTA DE CORREO RECIBIDA
		 */
		v.forEach(key -> {
			TreeItem tI = getItemByNombre(t, key);
			if (tI == null) {
				tI = new TreeItem(t, SWT.NONE);
			}
			tI.setText(key.trim());
			// The password is never written to the cell; it only shows through the show-password
			// action.
			if (!key.equals(EditorCorreoBck2025_02_26.nodoPASWORD)) {
				tI.setText(1, p.getProperty(key));
			}
			ponIconoProp(tI);
		});
		// Replaces the cached object, so edits made to the previous object for this id are no
		// longer referenced.
		propCuentas.put(id, p);
		ponIconoEstadoCuenta(t, p);
		t = null;
	}

	/**
	 * DEVUELVE EL TreeItem QUE TIENE id COMO PROPIEDAD getText(0) DEL NodoID
	 * PASADO
	 *
	 * @param t
	 * @param id
	 * @return
	 */
	private TreeItem getItemByNombre(TreeItem t, String id) {
		// Compares trimmed texts on both sides, so a row labelled " pto" still matches the key
		// pto.
		for (int i = 0; i < t.getItemCount(); i++) {
			String tI1 = t.getItem(i).getText().trim();
			String tI2 = id.trim();
			if (tI1.equals(tI2)) {
				return t.getItem(i);
			}
		}
		return null;
	}

	/**
	 * RECIBE LAS PROPIEDADES DEL NODO DE LA CUENTA t E PONE EL ICONO SEGÚN
	 * CORRESPONDA
	 *
	 * @param t
	 * @param p
	 */
	private void ponIconoEstadoCuenta(TreeItem t, Properties p) {
		// A missing error property counts as an error just like "true", so only an explicit value
		// other than "true", such as "false", gives the normal icon and clears the red background.
		String error = p.getProperty(nodoError);
		if (error == null || error.equals("true")) {
			if (imgMailAviso == null) {
				imgMailAviso = getImage(display, "/icons/spgn/png/eMailAviso16x16.png");
			}
			t.setImage(imgMailAviso);
			t.setBackground(0, Colores.cRojo);
		} else {
			if (imgMail == null)
				imgMail = getImage(display, "/icons/spgn/png/eMail16x16.png");
			t.setImage(imgMail);
			t.setBackground(0, null);
		}
	}

	/**
	 * Returns the index of the first child whose text sorts after nombre, ignoring case, or the
	 * child count if none does. For example, with children a and c, the name b gives 1.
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
	 * AÑADE EL ICONO DE LAPIZ A LOS CAMPOS EDITABLES; LOS QUE ESTÁN EN
	 * camposVisualizar LLEVAN EL ICONO DEL OJO
	 *
	 * @param tI
	 */
	private void ponIconoProp(TreeItem tI) {
		// Listed fields get the eye icon and a grey cell, while all others get the pencil icon and
		// a white cell. The early return keeps the two styles apart.
		for (String campo : camposVisualizar) {
			if (campo.equals(tI.getText(0))) {
				if (imgOjo == null) {
					imgOjo = getImage(display, "/icons/spgn/png/OjoReal16x16.png");
				}
				tI.setBackground(1, Colores.cGris03);
				tI.setImage(imgOjo);
				return;
			}
		}
		if (imgLapiz == null)
			imgLapiz = getImage(display, "/icons/spgn/treeDispositivos/lapizSimple16x16.png");
		tI.setBackground(1, Colores.cBlanco);
		tI.setImage(imgLapiz);
	}

	/**
	 * Returns true when the key is one of the camposVisualizar fields. The mouse handler uses it
	 * to refuse editing on those fields.
	 */
	private boolean noVisualizar(String key) {
		for (String campo : camposVisualizar) {
			if (campo.equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One TreeEditor is shared by all cells. A left click on a leaf that has a parent opens an
	 * editor in column 1, and the row's key picks the kind of editor and the validation pattern.
	 * An empty pattern means the text is not checked.
	 */
	private void addListenerArbol() {
		final TreeEditor editor = new TreeEditor(treeMail);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		treeMail.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				if (e.button != 1) { // NO ES EL BOTÓN IZQUIERDO
					return;
				}
				if (treeMail.getSelectionCount() <= 0) {
					return;
				}
				final TreeItem item = treeMail.getSelection()[0]; // OBTENEMOS FILTRAMOS EL ÚNICO NODO SELECCIONADO
				if (item.getItemCount() > 0) { // SOLO SE ABRE EN LOS NODOS QUE NO TIENEN HIJOS
					// TiItem SELECCIONADO NO PUEDE TENER HIJOS
					return;
				}
				if (noVisualizar(item.getText())) { // SI ESTÁ EN LA LISTA DE NO VISUALIZAR SALGO
					return;
				}
				if (item.getParentItem() == null) {
					return;
				}
				if (item.getText().equals("local")) {// NODO ESPECIAL ES SOLO GRAFICO, NO HAY QUE MODIFICARLO
					return;
				}

				if (item.getText().equals(nodoID)) {
					// Must start with a letter followed by letters or digits, so a1 passes and 1a
					// is rejected.
					setEditorArbolText(item, editor, "^([A-Za-z])+([A-Za-z0-9])*$");
				} else {
					if (item.getText().equals(nodoDESCRIPCION)) {
						// Rejects any text containing :: or %% and any &, < or > character.
						setEditorArbolText(item, editor, "^(?!.*(::|%%))[^&<>]*$");
					} else {
						if (item.getText().equals(nodoUSUARIO)) {
							setEditorArbolText(item, editor, "");
						} else {
							if (item.getText().equals(nodoPASWORD)) {
								setEditorArbolText(item, editor, "");
							} else {
								if (item.getText().equals(nodoSERVIDOR)) {
									setEditorArbolText(item, editor, "");
								} else {
									if (item.getText().equals(nodoPUERTO)) {
										// Digits only, at least one.
										setEditorArbolText(item, editor, "^\\d+$");
									} else if (item.getText().equals(nodoSEGURIDAD)) {
										String[] opciones = { sgsNO, sgsSSL_TLS, sgsSTARTTLS };
										setEditorCombo(item, editor, opciones);
									} else if (item.getText().equals(nodoAUTENTIFICAR)) {
										// Both checkbox fields are stored as the strings true and
										// false.
										setEditorCheck(editor, item, "true", "false");
									} else if (item.getText().equals(nodoACTIVA)) {
										setEditorCheck(editor, item, "true", "false");
									}

								}
							}
						}
					}
				}
			}

		});

	}

	/**
	 * GESTIONA CHECKBOX
	 * 
	 * @param editor
	 * @param item
	 * @param opcionNO
	 * @param opcionSI
	 */
	private void setEditorCheck(final TreeEditor editor, TreeItem item, String opcionSI, String opcionNO) {
		// Overlays a checkbox on the value cell and hides the value text by painting it white
		// while editing. Return or focus loss commits the value, Escape drops it, and either key
		// sets doit to false so the key is not passed on as traversal. Every exit disposes the box
		// and restores black text.
		final Button btn = new Button(treeMail, SWT.CHECK);
		if (item.getText(1).trim().equals(opcionSI)) {
			btn.setSelection(true);
		} else {
			btn.setSelection(false);
		}
		item.setForeground(1, Colores.cBlanco);

		final Listener textListener = new Listener() {
			public void handleEvent(final Event e) {
				switch (e.type) {
					// INTRO O ESCAPE SOBRE EL CHECK
				case SWT.Traverse:
					switch (e.detail) {
					case SWT.TRAVERSE_RETURN:
						ponValor(btn, item);
						btn.dispose();
						item.setForeground(1, Colores.cNegro);
						e.doit = false;
						return;
					case SWT.TRAVERSE_ESCAPE:
						btn.dispose();
						item.setForeground(1, Colores.cNegro);
						e.doit = false;
						return;
					}
					break;
				case SWT.FocusOut:
					ponValor(btn, item);
					btn.dispose();
					item.setForeground(1, Colores.cNegro);
					break;
				}
			}

			/**
			 * @param btn
			 * @param item
			 */
			private void ponValor(Button btn, TreeItem item) {
				// Acts only when the value actually changes. It then marks the account item with
				// imgDistinto, sets the row's data to true, updates the cell, and writes the value
				// into the cached Properties, or stops after the cell if the account has no cached
				// entry.
				if (btn.getSelection()) {
					if (!item.getText(1).equals(opcionSI)) {
						if (imgDistinto == null) {
							imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
							setDirty(true);
						}
						item.getParentItem().setImage(1, imgDistinto);
						item.setData(true);
						item.setText(1, opcionSI);
						Properties p = propCuentas.get(item.getParentItem().getText());
						if (p == null) {
							return;
						}
						p.put(item.getText(), opcionSI);
					}
				} else {
					if (!item.getText(1).equals(opcionNO)) {
						if (imgDistinto == null) {
							imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
							setDirty(true);
						}
						item.getParentItem().setImage(1, imgDistinto);
						item.setData(true);
						item.setText(1, opcionNO);
						Properties p = propCuentas.get(item.getParentItem().getText());
						if (p == null) {
							return;
						}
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

	/**
	 * GESTIONA COMBOS
	 *
	 * @param item
	 * @param editor
	 * @param s
	 */
	protected void setEditorCombo(TreeItem item, final TreeEditor editor, String[] s) {
		// The combo has no READ_ONLY style, so the user may type a value outside the options. If
		// the current value matches no option, the first option is selected.
		final Combo combo = new Combo(treeMail, SWT.NONE);
		int seleccionado = 0;
		for (int i = 0; i < s.length; i++) {
			combo.add(s[i], i);
			if (s[i].equals(item.getText(1))) {
				seleccionado = i;
			}
		}
		combo.select(seleccionado);
		combo.setFocus();
		// Losing focus commits the combo text, marks the account item if the value changed, and
		// disposes the combo.
		combo.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent event) {
				String valor = combo.getText();
				/**
				 * SI EL VALOR SELECCIONADO ES DISTINTO DEL ANTERIOR CAMBIO EL ICONO
				 */
				if (!valor.equals(item.getText(1))) {
					if (imgDistinto == null) {
						imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
					}
					item.getParentItem().setImage(1, imgDistinto);
				}
				item.setText(1, combo.getText());
				combo.dispose();
				Properties p = propCuentas.get(item.getParentItem().getText());
				p.put(item.getText(), valor);
			}
		});

		combo.addKeyListener(new KeyAdapter() {
			public void keyPressed(final KeyEvent event) {
				switch (event.keyCode) {
				// Enter commits the value but leaves the combo open, and Escape closes it without
				// saving.
				case SWT.CR:
					String valor = combo.getText();
					if (!valor.equals(item.getText(1))) {
						if (imgDistinto == null) {
							imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						}
						item.getParentItem().setImage(1, imgDistinto);
					}
					item.setText(1, combo.getText());
					Properties p = propCuentas.get(item.getParentItem().getText());
					p.put(item.getText(), valor);
					break;
				case SWT.ESC:
					combo.dispose();
					break;
				}
			}
		});
		editor.setEditor(combo, item, 1);
	}

	/**
	 * GESTIONA CAJAS DE TEXTO
	 *
	 * @param item
	 * @param editor
	 * @param patron
	 */
	protected void setEditorArbolText(final TreeItem item, final TreeEditor editor, String patron) {
		// Focus loss commits the text only if it matches the pattern. Otherwise the editor closes
		// and the old value stays. A changed value marks the account item with imgDistinto and is
		// written into the cached Properties.
		final Text text = new Text(treeMail, SWT.NONE);
		text.setBackground(Colores.cAzulCeleste);
		text.setText(item.getText(1));
		text.selectAll();

		text.setFocus();
		editor.setEditor(text, item, 1);

		text.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent event) {
				String valor = text.getText();
				/**
				 * COMPRUEBO SI EL VALOR INTRODUCIDO ES VALIDO, SI NO LO ES CIERRO LA CELDA
				 * SIN GUARDAR EL VALOR
				 */
				if (patron != null && !patron.isEmpty()) {
					if (!valor.matches(patron)) {
						if (!text.isDisposed())
							text.dispose();
						return;
					}
				}
				/**
				 * SI EL VALOR INTRORUCIDO ES DIFERENTE AL ANTERIOR CAMBIO EL ICONO
				 */
				if (!valor.equals(item.getText(1))) {
					if (imgDistinto == null) {
						imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
					}
					item.getParentItem().setImage(1, imgDistinto);
				}
				item.setText(1, valor);
				text.dispose();
				Properties p = propCuentas.get(item.getParentItem().getText());
				if (p == null)
					return;

				// A blank password is not stored in the cache, so the previous password stays in
				// it while the cell shows blank, which is also its hidden state.
				if (item.getText().equals(nodoPASWORD)) {
					if (valor.isBlank() || valor.isEmpty()) { // UNA CLAVE VACÍA NO SE ALMACENA
						return;
					} else {
						p.put(item.getText(), valor);

					}
				} else {
					p.put(item.getText(), valor);
				}
			}
		});

		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(final KeyEvent event) {
				switch (event.keyCode) {
				case SWT.CR:
					String valor = text.getText();
					/**
					 * COMPRUEBO SI EL VALOR INTRODUCIDO ES VALIDO, SI NO LO ES CIERRO LA CELDA
					 * SIN GUARDAR EL VALOR
					 */
					if (patron != null && !patron.isEmpty()) {
						if (!valor.matches(patron)) {
							if (!text.isDisposed())
								text.dispose();
							return;
						}
					}
					/**
					 * SI EL VALOR INTRORUCIDO ES DIFERENTE AL ANTERIOR CAMBIO EL ICONO
					 */
					if (!valor.equals(item.getText(1))) {
						if (imgDistinto == null) {
							imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
							setDirty(true);
						}
						item.getParentItem().setImage(1, imgDistinto);
					}
					item.setText(1, valor);
					text.dispose();
					Properties p = propCuentas.get(item.getParentItem().getText());
					p.put(item.getText(), valor);
				case SWT.ESC:
					text.dispose();
					break;
				}
			}
		});
		// Validates after each key. An empty field turns red. While the text does not match the
		// pattern, the character just before the cursor is removed and the check repeats, until
		// the text matches (turning white) or becomes empty. For example, with the port pattern,
		// 12a3 and the cursor at 3 gives fin 2, so 12 joined with 3 becomes 123, which matches.
		text.addListener(SWT.KeyUp, e -> {
			Point cursor = text.getSelection();
			if (text.getText().length() == 0) {
				text.setBackground(Colores.cRojo);
			}
			while (text.getText().length() >= 1) {
				String valor = text.getText();
				if (patron != null && !patron.isEmpty()) {
					if (valor.matches(patron)) {
						text.setBackground(Colores.cBlanco);
						return;
					} else {
						text.setBackground(Colores.cRojo);
						if (valor.length() > 0) {
							int fin = Math.max(cursor.x - 1, 0);
							String txtACopiar = valor.substring(0, fin);
							if (cursor.x < valor.length()) {
								txtACopiar = txtACopiar + valor.substring(fin + 1);
							}
							text.setText(txtACopiar);
							if (cursor.x < text.getText().length()) {
								text.setSelection(fin);
							} else {
								text.setSelection(text.getText().length());
							}
						} else {
							text.setText("");
						}
					}
				} else {
					return;
				}
			}
		});

	}

	/**
	 * Stores the flag and fires PROP_DIRTY so the workbench queries isDirty again.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		firePropertyChange(IEditorPart.PROP_DIRTY);

	}

	@Override
	public boolean isDirty() {
		return false;
	}

}
