/*
 * Shows database configurations in a two-column SWT tree under a root "Red" item, with one child
 * per database and one grandchild per property, and lets the user edit values in place and send
 * create, rename, save and delete requests. Data comes in through setConectores and setItemToBBDD,
 * which fill the conectores set and the propBBDD table keyed by database name. The in-place
 * editors write edits straight into those same Properties objects and flag the database item with
 * a changed icon. The menu actions then serialise the Properties, send them through the
 * navegador's client and disable the tree with setEnableControl(false). setNavegador must run
 * before the refresh button, the pop-up menu or any action is used, since they all dereference
 * navegador.
 */
package velvalix.editors.bbdd;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IInputValidator;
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

public class EditorBBDD extends EditorPart {
	
	/**
	 * Keys listed here get no child row in setItemToBBDD and are refused by the click editor, so
	 * "nombre" shows only as the database item's own label.
	 */
	String[] camposNoMostrar = {"conectado", "nombre"};		// Campos que no se deben mostrar
	/**
	 * Keys here get the eye icon and grey value cell in ponIconoProp, and noVisualizar makes the
	 * click editor refuse them, so they are shown but cannot be edited.
	 */
	String[] camposVisualizar = {"log", "driver", "cadenaConexion" };	// Campos que se deben mostrar pero no modificar

	private Composite parent;
	private Display display;
	private Composite compGen;
	private Tree treeBBDD;
	private TreeItem tRaiz;
	private ToolBar tb;
	private Color colorFondoBBDD = Colores.cFondoSoloRemoto;
	private ToolItem btnActualizar;

	private VistaNavegador navegador;
	
	/**
	 * Filled by setConectores; its entries become the options of the combo editor for "tipo".
	 * Being a set, a connector received twice is listed once, and the combo follows HashSet
	 * iteration order rather than arrival order.
	 */
	private HashSet <String> conectores = new HashSet <>(); // Lista de conectores disponibles
	private Image imgDir;
	private Image imagenActualizar;
	/**
	 * Keyed by the database name shown on the database item. The Properties received by
	 * setItemToBBDD is stored itself and the editors mutate it in place, so the save and rename
	 * actions send the edited state.
	 */
	private Hashtable<String, Properties> propBBDD = new Hashtable<>();	// Almacena las propiedades que van llegando de cada BBDD
	private Image imgOjo;
	private Image imgLapiz;
	private Image imgBBDDMal;
	private Image imgBBDD;
	private Image imgInterrogante;
	/**
	 * Loaded the first time any editor changes a value; placed in column 1 of the database item to
	 * flag edits that have not been sent.
	 */
	protected Image imgDistinto;
	private Menu menu;
	/**
	 * The action items below are disposed and recreated by the setEnable methods each time the
	 * menu opens and closes, so these fields may hold disposed items between shows.
	 */
	private MenuItem modificar;
	private MenuItem cbNombre;
	private MenuItem creaBBDD;
	private MenuItem eliminaDis;
	private MenuItem verClave;

	@Override
	public void dispose() {
		if (imgDir != null && !imgDir.isDisposed()) {
			imgDir.dispose();
		}

		if (imagenActualizar != null && !imagenActualizar.isDisposed()) {
			imagenActualizar.dispose();
		}

		if (imgOjo != null && !imgOjo.isDisposed()) {
			imgOjo.dispose();
		}
		
		if (imgLapiz != null && !imgLapiz.isDisposed()) {
			imgLapiz.dispose();
		}
		
		if (imgBBDDMal != null && !imgBBDDMal.isDisposed()) {
			imgBBDDMal.dispose();
		}
		
		if (imgBBDD != null && !imgBBDD.isDisposed()) {
			imgBBDD.dispose();
		}
		
		if (imgInterrogante != null && !imgInterrogante.isDisposed()) {
			imgInterrogante.dispose();
		}
		
		if (imgDistinto != null && !imgDistinto.isDisposed()) {
			imgDistinto.dispose();
		}
	}

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
	}

	/**
	 * Always reports clean, so the workbench never prompts to save; changes reach the server only
	 * through the menu actions.
	 */
	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void createPartControl(Composite parent) {
		this.parent = parent;
		// With a null layout nothing places the children automatically; the Resize listener below
		// gives the toolbar the top 25 pixels and compGen the rest.
		parent.setLayout(null);

		display = parent.getDisplay();

		compGen = new Composite(parent, SWT.NONE);
		compGen.setLayout(new FillLayout(SWT.VERTICAL));

		/**
		 * TREE BBDD
		 */
		treeBBDD = new Tree(compGen, SWT.BORDER);
		treeBBDD.setHeaderVisible(true);

		GridData gdTree = new GridData();
		gdTree.grabExcessVerticalSpace = true;
		gdTree.minimumHeight = 500;
		treeBBDD.setLayoutData(gdTree);

		TreeColumn colEtiqueta = new TreeColumn(treeBBDD, SWT.LEFT);
		colEtiqueta.setWidth(200);
		colEtiqueta.setResizable(true);
		colEtiqueta.setText("");

		TreeColumn colValor = new TreeColumn(treeBBDD, SWT.LEFT);
		colValor.setWidth(500);
		colValor.setResizable(true);
		colValor.setText("Valor");
		
		treeBBDD.setHeaderBackground(Colores.cAzulCeleste);

		// Every database item is created as a child of this root, and setEnableControl moves the
		// selection back here.
		tRaiz = new TreeItem(treeBBDD, SWT.NONE);
		tRaiz.setText("Red");
		if(imgDir == null){
			imgDir = getImage(display, "/icons/spgn/png/red_Ok16x16.png");
		}
		tRaiz.setImage(imgDir);
		
		createToolBar(parent);
		createMenus(parent);

		parent.addListener(SWT.Resize, event -> {

			// Example: a parent of 800x600 gives the toolbar 0,0,800,25 and the tree area
			// 0,25,800,575.
			compGen.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height - 25);
			tb.setBounds(0, 0, parent.getBounds().width, 25);

		});
		
		addListenerArbol();
	}

	private void createMenus(Composite comp) {
		menu = new Menu(treeBBDD.getShell(), SWT.POP_UP);
		// Initial order comes from the insert positions: modificar and cbNombre go to index 0, the
		// other two are appended, giving CAMBIAR NOMBRE, GUARDAR CAMBIOS, ELIMINAR, CREAR BBDD.
		setEnableModificar(true);
		setEnableCambiaNombre(true);
		setEnableEliminaBBDD(true);
		setEnableCreaBBDD(true);
		
		treeBBDD.setMenu(menu);

		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				
				// While the navegador's local root is not connected, all four actions are removed
				// before the menu appears.
				if (!navegador.getRaizLocal().isConectado()) {
					setEnableModificar(false);
					setEnableCambiaNombre(false);
					setEnableEliminaBBDD(false);
					setEnableCreaBBDD(false);
					return;
				}
				
				// With nothing selected, the full set of actions is left in place.
				if (treeBBDD.getSelectionCount() <= 0) {
					return;
				}

				TreeItem ti = treeBBDD.getSelection()[0];
				boolean alarma = isAlarma(ti); 
				boolean registro = isRegistro(ti); 
				boolean eventos = isEventos(ti);
				
				// Creating a database is offered only when the root itself is selected.
				if(!ti.equals(tRaiz)) {
					setEnableCreaBBDD(false);
				}

				
				// Rename and delete apply only to direct children of the root, that is, database
				// items, and never to AlarmasDB, RegistroDB or EventosDB or their properties.
				if (ti.getParentItem() == null || !(ti.getParentItem().equals(tRaiz)) || alarma || registro || eventos) {
					setEnableCambiaNombre(false);
					setEnableEliminaBBDD(false);
				}

				ti.getItemCount();
				// Only the editors put an image in column 1 (imgDistinto on a database item), and
				// setItemToBBDD clears it, so saving is offered only on a database item with
				// unsent edits.
				if (ti.getImage(1) == null) {
					setEnableModificar(false);
				}
				
				// The show or hide password item exists only while a row labelled "clave" is
				// selected.
				if (ti.getText().equals("clave") ) {
					setEnableVerClaves(true);
				}else {
					setEnableVerClaves(false);
				}
			}

			// Restores the four actions so the next menuShown starts from the full set; verClave
			// is left alone because menuShown adds or removes it each time.
			public void menuHidden(MenuEvent e) {
				setEnableModificar(true);
				setEnableCambiaNombre(true);
				setEnableEliminaBBDD(true);
				setEnableCreaBBDD(true);
			}
		});
	}


	protected boolean isEventos(TreeItem item) {
		// True when the item or its direct parent has exactly this label, so both the special
		// database row and its property rows match; isAlarma and isRegistro below work the same
		// way.
		TreeItem itemParen = item.getParentItem();
		
		if((item !=null && item.getText().equals("EventosDB")) || 
		   (itemParen !=null && itemParen.getText().equals("EventosDB"))) {
			return true;			
		}
		return false;
	}

	protected boolean isAlarma(TreeItem item) {
		TreeItem itemParen = item.getParentItem();
		
		if((item !=null && item.getText().equals("AlarmasDB")) || 
		   (itemParen !=null && itemParen.getText().equals("AlarmasDB"))) {
			return true;			
		}
		return false;
	}
	
	protected boolean isRegistro(TreeItem item) {
		TreeItem itemParen = item.getParentItem();
		
		if((item !=null && item.getText().equals("RegistroDB")) || 
		   (itemParen !=null && itemParen.getText().equals("RegistroDB"))) {
			return true;			
		}
		return false;
	}

	/**
	 * The label depends on the current cell: a blank value column means the password is hidden,
	 * giving "VER CLAVE", otherwise "OCULTAR CLAVE".
	 */
	private void setEnableVerClaves(boolean b) {
		if (b) {
			if (treeBBDD.getSelectionCount() <= 0) {
				return;
			}

			TreeItem t = treeBBDD.getSelection()[0];
			if (t.getParentItem() == null) {
				return;
			}

			String id = t.getParentItem().getText();
			// The parent of a property row is its database item, whose label is the propBBDD key.
			Properties p = propBBDD.get(id);
			String pw = p.getProperty("clave");
			
			String texto;
			String txt = t.getText(1);
			if (txt == null || txt.isBlank() || txt.isEmpty()) {
				texto = "VER CLAVE";
			}else {
				texto = "OCULTAR CLAVE";
			}

			// The item is appended once and afterwards only relabelled, so its listener is bound
			// when the item is first created.
			if (verClave == null || verClave.isDisposed()) {
				verClave = new MenuItem(menu, SWT.PUSH, menu.getItemCount());
				verClave.addListener(SWT.Selection, e -> {
					listenerVerClave(texto);
				});
			}

			verClave.setText(texto);

		} else {
			if (verClave != null && !verClave.isDisposed()) {
				verClave.dispose();
			}
		}
	}
	
	/**
	 * Toggles on the cell content rather than on the label: a blank cell is filled with the stored
	 * "clave" property, a filled one is cleared. setItemToBBDD never writes the password into the
	 * cell, so it appears only on demand.
	 */
	private void listenerVerClave(String texto) {

		if (treeBBDD.getSelectionCount() <= 0) {
			return;
		}

		TreeItem t = treeBBDD.getSelection()[0];

		String id = t.getParentItem().getText();
		Properties p = propBBDD.get(id);
		String pw = p.getProperty("clave");

		String txt = t.getText(1);
		if (txt == null || txt.isEmpty() || txt.isBlank()) {
			t.setText(1, pw);
		}else {
			t.setText(1, "");
		}

		// Re-runs the label logic so the menu text matches the new cell state.
		setEnableVerClaves(true);

	}

	private void setEnableEliminaBBDD(boolean enable) {
		if (enable) {
			if (eliminaDis == null || eliminaDis.isDisposed()) {
				eliminaDis = new MenuItem(menu, SWT.PUSH, menu.getItemCount());
				eliminaDis.setText("ELIMINAR");
				eliminaDis.addListener(SWT.Selection, e -> listenerEliminaBBDD());
			}

		} else {
			if (eliminaDis != null && !eliminaDis.isDisposed()) {
				eliminaDis.dispose();
			}
		}

	}

	private void listenerEliminaBBDD() {
		if (treeBBDD.getSelectionCount() <= 0) {
			return;
		}

		TreeItem t = treeBBDD.getSelection()[0];

		// Only direct children of the root are deleted, so property rows are ignored.
		if (!t.getParentItem().equals(tRaiz)) {
			return;
		}

		MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
		mb.setMessage("QUIERES ELIMINAR LA BASE DE DATOS  (" + t.getText() + ")");

		int opcion = mb.open();

		if (opcion != SWT.YES) {
			return;
		}

		// The payload is just the database name as bytes in the platform default charset.
		navegador.getCliente().solicita(UtilSSH.opeEliminaBBDD, t.getText().getBytes());
		// Called before the item is disposed, so the selection moves to the root instead of
		// resting on the row about to disappear.
		setEnableControl(false);

		// Children are disposed first, then the database item itself.
		disposePropiedades(t);
		t.dispose();

	}

	private void setEnableCreaBBDD(boolean enable) {
		if (enable) {
			if (creaBBDD == null || creaBBDD.isDisposed()) {
				creaBBDD= new MenuItem(menu, SWT.PUSH, menu.getItemCount());
				creaBBDD.setText("CREAR BBDD");
				creaBBDD.addListener(SWT.Selection, e -> listenerCreaBBDD());
			}

		} else {
			if (creaBBDD != null && !creaBBDD.isDisposed()) {
				creaBBDD.dispose();
			}
		}

	}

	private void listenerCreaBBDD() {

		// No validator is passed here; the name is checked with nombreOk after the dialog closes.
		InputDialog dlg = new InputDialog(parent.getShell(), " NUEVA BASE DE DATOS", "","", null);
		
		int valor = dlg.open();
		// open returns 0 for OK; Cancel or closing the dialog sends nothing.
		if (valor == 0) {
			if(dlg.getValue().isEmpty()) {
				return;
			}

			// Comprobamos si está bien...
			if(!nombreOk(dlg.getValue())) {
				MessageBox mb = new MessageBox(parent.getShell(), SWT.ICON_ERROR );
				mb.setMessage("NOMBRE NO VÁLIDO\n"
						+ "DEBE COMENZAR CON MAYUSCULAS\n"
						+ "NUMEROS SOLO AL FINAL\n"
						+ "SOLO VALORES ALFA NUMERICOS");
				mb.open();
				return;
			}

			// Only the name is sent and no tree item is created here, so the tree is unchanged
			// until data for the new database arrives through setItemToBBDD.
			navegador.getCliente().solicita(UtilSSH.opeCreaBBDD, dlg.getValue().getBytes());
			setEnableControl(false);
		}

	}

	/**
	 * Null gives false. Otherwise String.matches requires the whole string to fit the pattern from
	 * UtilBBDD, not just a prefix.
	 */
	private boolean nombreOk(String valor) {
		if (valor == null) {
			return false;
		}
		String patron = UtilBBDD.getPatron("nombre");
		valor.matches(patron);
		return valor.matches(patron);
		
	}

	class ValNombre implements IInputValidator{

		/**
		 * Empty or blank input counts as valid, since null means accepted for an IInputValidator;
		 * other text must match the same pattern nombreOk uses.
		 */
		public String isValid(String newText) {
			if(newText.isEmpty() || newText.isBlank()) {
				return null;
			}
			String patron = UtilBBDD.getPatron("nombre");
			boolean result = newText.matches(patron);
			if(result) {
				return null;
			}else {
				return "Nombre no admitido";
			}
		}
	}

	private void setEnableCambiaNombre(boolean enable) {
		if (enable) {
			if (cbNombre == null || cbNombre.isDisposed()) {
				// Inserted at index 0, so it is listed first in the menu.
				cbNombre= new MenuItem(menu, SWT.PUSH, 0);
				cbNombre.setText("CAMBIAR NOMBRE");
				cbNombre.addListener(SWT.Selection, e -> listenerCambiaNombreBBDD());
			}

		} else {
			if (cbNombre != null && !cbNombre.isDisposed()) {
				cbNombre.dispose();
			}
		}

	}

	private void listenerCambiaNombreBBDD() {
		if (treeBBDD.getSelectionCount() < 0) {
			return;
		}

		TreeItem ti = treeBBDD.getSelection()[0];
		if (ti.getParentItem() == null || !ti.getParentItem().equals(tRaiz)) {
			return;
		}

		// The dialog opens with the current name filled in.
		InputDialog dlg = new InputDialog(parent.getShell(), "CAMBIAR EL NOMBRE ", "ESCRIBE EL NUEVO NOMBRE",ti.getText(), null);
		
		int valor = dlg.open();
		if (valor == 0) {
			if(dlg.getValue().isEmpty()) {
				return;
			}

			// Comprobamos si está bien...
			if(!nombreOk(dlg.getValue())) {
				MessageBox mb = new MessageBox(parent.getShell(), SWT.ICON_ERROR );
				mb.setMessage("NOMBRE NO VÁLIDO\n"
						+ "DEBE COMENZAR CON MAYUSCULAS\n"
						+ "NUMEROS SOLO AL FINAL\n"
						+ "SOLO VALORES ALFA NUMERICOS");
				mb.open();
				return;
			}
			
			// Cambiamos el nombre local temporal
			Properties prop = propBBDD.get(ti.getText());
			prop.put("nombre", dlg.getValue());
			String nombre = ti.getText();

			// Se envía el nombre anterior junto a las propiedades nuevas
			try (StringWriter sw = new StringWriter();) {				
				prop.store(sw, "");

				// The format is old name, "::", then Properties.store output (a comment line, a
				// date comment line and key=value lines). Example: renaming "Planta" to "Planta2"
				// sends "Planta::" followed by lines including nombre=Planta2.
				String enviar = nombre + "::" + sw.toString();
				navegador.getCliente().solicita(UtilSSH.opeModificaBBDD, enviar.getBytes());

				// The item and its rows are removed locally; the renamed database has no row until
				// it is received again through setItemToBBDD.
				disposePropiedades(ti);
				ti.dispose();
				setEnableControl(false);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	private void setEnableModificar(boolean enable) {
		if (enable) {
			if (modificar == null || modificar.isDisposed()) {
				// Inserted at index 0; menuHidden re-adds cbNombre afterwards, which places
				// CAMBIAR NOMBRE first again.
				modificar = new MenuItem(menu, SWT.PUSH, 0);
				modificar.setText("GUARDAR CAMBIOS");
				modificar.addListener(SWT.Selection, e -> listenerModificaBBDD());
			}

		} else {
			if (modificar != null && !modificar.isDisposed()) {
				modificar.dispose();
			}
		}

	}

	private void listenerModificaBBDD() {
		if (treeBBDD.getSelectionCount() < 0) {
			return;
		}

		TreeItem ti = treeBBDD.getSelection()[0];
		// Uses the same Properties the editors modified, so every pending edit of this database
		// goes out in one request.
		Properties p = propBBDD.get(ti.getText());
		String nombre = ti.getText();
		String datos = getStringDeProperties(p);
		// Same name-then-"::"-then-properties payload as rename, with the name unchanged.
		navegador.getCliente().solicita(UtilSSH.opeModificaBBDD, (nombre+"::"+datos).getBytes());
		setEnableControl(false);
	}

	public void setEnableControl(boolean b) {
		if (treeBBDD.isDisposed()) {
			return;
		}

		// Moving the selection to the root first means later calls to getSelection()[0] never see
		// a row that a caller disposes right afterwards.
		treeBBDD.select(tRaiz);
		treeBBDD.setEnabled(b);

	}

	/**
	 * Serialises with Properties.store and returns null if that throws, in which case the caller's
	 * concatenation sends the text "null".
	 */
	private String getStringDeProperties(Properties p) {
		try (StringWriter sw = new StringWriter();) {
			p.store(sw, "");
			String resultado = sw.toString();
			sw.close();
			return resultado;
		} catch (IOException e) {
			e.printStackTrace();

			return null;

		}

	}

	public VistaNavegador getNavegador() {
		return navegador;
	}

	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}

	private void msgNoConectado() {
		MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();
	}

	private void createToolBar(Composite comp) {
		// Created on parent rather than compGen, because the Resize listener gives it its own
		// bounds.
		tb = new ToolBar(parent, SWT.BORDER);
		tb.setLayout(new FillLayout());
		tb.setBackground(colorFondoBBDD);

		btnActualizar = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		if (imagenActualizar == null) {
			imagenActualizar = getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		}

		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.setImage(imagenActualizar);
		btnActualizar.addListener(SWT.Selection, e -> {
			if (getNavegador()==null) {
				setNavegador(null);
			}

			// Refreshing needs a live connection; otherwise the user only gets a message.
			if(!navegador.isConected()) {
				msgNoConectado();
				return;
			}			
			listenerSincroBBDD();
		});

		// Releases the same image object that the imagenActualizar field points to, which is why
		// dispose() checks isDisposed before releasing it.
		btnActualizar.addDisposeListener(e -> {
			btnActualizar.getImage().dispose();
		});

		tb.pack();
	}

	public void listenerSincroBBDD() {
		// Requests the connector list and then the database list, both with no payload.
		navegador.getCliente().solicita(UtilSSH.opeListaConectoresBBDD, null);
		navegador.getCliente().solicita(UtilSSH.opeListaBBDD, null);
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Carga una imagen desde los recursos de la clase.
	 * 
	 * @param display Display con el que se crea la imagen.
	 * @param pathImg Ruta del recurso de la imagen.
	 * @return Devuelve el objeto Image con la imagen buscada si existe. En caso
	 *         contrario lanza una RuntimeException.
	 */
	public Image getImage(Display display, String pathImg) {
		try {
			// Resources are looked up on the classpath relative to this class. A missing resource,
			// or any other failure, is rethrown as a RuntimeException naming the path.
			InputStream is = this.getClass().getResourceAsStream(pathImg);
			Image im = new Image(display, is);
			is.close();
			return im;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image with name [" + pathImg + "]", e);
		}
	}

	public void setConectores(String conRaw) {
		// Example: "A::::B::" splits into "A", "" and "B" (trailing empty parts are dropped), and
		// the blank check keeps A and B. Entries are only ever added, so the set grows over
		// successive calls.
		String[] conectores = conRaw.split("::");
		
		for (String con : conectores) {
			if(con == null || con.trim().isEmpty()) {
				continue;
			}
			this.conectores.add(con);
		}

	}

	/**
	 * Añadimos la BBDD recibida, actualizamos si ya existe en el arbol
	 * @param p
	 */
	public void setItemToBBDD(Properties p) {
		// Nos aseguramos de que el nombre de la BBDD no sea nulo
		String nombre = p.getProperty("nombre");
		// A Properties without "nombre" cannot be keyed or placed in the tree, so it is ignored.
		if(nombre == null) {
			return;
		}
		
		// Vamos a filtrar las Bases de datos especiales que no deben mostrarse
		if(nombre.equalsIgnoreCase("AlarmasDB"))	{
			return;
		}
		
		if(nombre.equalsIgnoreCase("EventosDB"))	{
			return;
		}
		
		if(nombre.equalsIgnoreCase("UsuariosDB"))	{
			return;
		}
		
		
		TreeItem t = getItemByNombre(nombre);
		if (tRaiz == null || tRaiz.isDisposed()) {
			return;
		}

		// Si el item no está lo creamos
		if (t == null) {
			// Creamos el item
			if(nombre.equals("local")) {
				t = new TreeItem(tRaiz, SWT.NONE);
			}else {
				t = new TreeItem(tRaiz, SWT.NONE, 0);
			}

			t.setText(p.getProperty("nombre"));
		}else {			
			// Fresh data replaces any edits, so the changed flag in column 1 is cleared.
			t.setImage(1, null);

		}

		// Bajamos todas las propiedades a cada item temporal
		for (Map.Entry<Object, Object> e : p.entrySet()) {
			// Keys and values are cast to String, so a non-String entry would throw
			// ClassCastException.
			String key = (String) e.getKey();
			if (noMostrarKey(key)) {
				continue;
			}

			TreeItem tI = getItemPropiedadByNombre(key, t);
			if(tI == null || tI.isDisposed()) {
				int posicion = getPosicionInsertar(key, t);
				tI = new TreeItem(t, SWT.NONE, posicion);
			} 
			tI.setText(key);
			
			// The password cell is never filled here, so it stays hidden until VER CLAVE is used.
			if(!key.equals("clave")) {
				tI.setText(1, (String) e.getValue());
			}
			
			ponIconoProp(tI);
		}

		ponImagenDDBB(t, p.getProperty("conectado"));
		// Replaces any earlier Properties for this name, so unsent edits held in the old object
		// are dropped.
		propBBDD.put(nombre, p);
	}

	/**
	 * Imagen de solo lectura o lapiz de edición.
	 * @param tI
	 */
	private void ponIconoProp(TreeItem tI) {
		// Read-only keys get the eye icon and a grey value cell; every other key gets the pencil
		// icon and a white cell.
		for (String campo : camposVisualizar) {
			if(campo.equals(tI.getText(0))) {
				if(imgOjo == null) {
					imgOjo = getImage(display, "/icons/spgn/png/OjoReal16x16.png");
				}
				tI.setBackground(1, Colores.cGris03);
				tI.setImage(imgOjo);
				return;
			}
		}

		if(imgLapiz == null) {
			imgLapiz = getImage(display, "/icons/spgn/treeDispositivos/lapizSimple16x16.png");
		} 
		tI.setBackground(1, Colores.cBlanco); 
		tI.setImage(imgLapiz);
	}

	/**
	 * La base de datos está conectada o desconectada
	 * @param t
	 * @param conectado
	 */
	private void ponImagenDDBB(TreeItem t, String conectado) {
		try {
			// Connected only when "conectado" is "si" ignoring case and surrounding spaces. A null
			// value throws inside the try and falls into the catch, which sets the question-mark
			// icon and leaves the background unchanged.
			if (!conectado.trim().equalsIgnoreCase("si")) {
				if(imgBBDDMal == null) {
					imgBBDDMal = getImage(display, "/icons/spgn/treeBBDD/bbddAspa16x16.png");
				}
				t.setBackground(0, Colores.cRojo);
				t.setImage(imgBBDDMal);
			} else {
				if(imgBBDD == null) {
					imgBBDD = getImage(display, "/icons/spgn/treeBBDD/bbdd16x16.png");
				}
				
				t.setBackground(0, Colores.cVerdeConectado);
				t.setImage(imgBBDD);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			if(imgInterrogante == null) {
				imgInterrogante = getImage(display, "/icons/spgn/treeTag/interrogante16x16.png");
			}
			t.setImage(imgInterrogante);
		}
	}

	private boolean noMostrarKey(String key) {
		boolean resultado = false;

		for (String campo : camposNoMostrar) {
			if(campo.equals(key)) {
				return true;
			}
		}

		return resultado;
	}


	private boolean noVisualizar(String key) {
		
		for (String campo : camposVisualizar) {
			if(campo.equals(key)) {
				return true;
			}
		}

		
		return false;
	}


	/**
	 * Linear scan of the direct children returning the first row whose column-0 label equals the
	 * name; null or empty input gives null.
	 */
	private TreeItem getItemPropiedadByNombre(String nombre, TreeItem parent) {
		if(nombre == null || nombre.isEmpty())	{
			return null;
		}
		
		for(int i = 0; i< parent.getItemCount(); i++) {
			TreeItem ti = parent.getItem(i);
			
			if(ti != null && ti.getText(0).equals(nombre))	{
				return ti;
			}
		}
		return null;
	}

	/**
	 * Same lookup as above, but over the root's direct children, that is, the database items.
	 */
	private TreeItem getItemByNombre(String nombre) {
		if(nombre == null || nombre.isEmpty())	{
			return null;
		}
		
		if(tRaiz == null || tRaiz.isDisposed()) {
			return null;
		}
		
		for(int i = 0; i< tRaiz.getItemCount(); i++) {
			TreeItem ti = tRaiz.getItem(i);
			
			if(ti != null && ti.getText(0).equals(nombre))	{
				return ti;
			}
		}
		return null;
	}

	private void disposePropiedades(TreeItem t) {
		if (t == null || t.isDisposed()) {
			return;
		}

		// Always disposes index 0, because each disposal shifts the remaining children down; the
		// loop ends when none are left.
		while (t.getItemCount() > 0) {
			t.getItem(0).dispose();
		}

	}

	/**
	 * Devuelve la posición de inserción del nombre ordenado alfabéticamente
	 * 
	 * @param nombre
	 * @param parent
	 * @return
	 */
	private int getPosicionInsertar(String nombre, TreeItem parent) {
		// Returns the index of the first child whose label sorts after the name ignoring case.
		// Example: children driver, puerto, tipo with "log" gives 1. An equal label is not
		// greater, so the new row goes after it.
		for (int i = 0; i < parent.getItemCount(); i++) {
			String actual = parent.getItem(i).getText();
			if (actual.compareToIgnoreCase(nombre) > 0) {
				return i;
			}

		}

		return parent.getItemCount();	}

	/**
	 * Añade un editor para los items del árbol
	 */
	private void addListenerArbol() {
		// One TreeEditor is shared by every click; each setEditor call replaces whatever control
		// it held before.
		final TreeEditor editor = new TreeEditor(treeBBDD);
		
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
				
		treeBBDD.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Only the left button opens an editor.
				if (e.button != 1) {
					return;
				}
				
				if (treeBBDD.getSelectionCount() <= 0) {
					return;
				}

				TreeItem item = treeBBDD.getSelection()[0];
				boolean alarma = isAlarma(item); 
				boolean registro = isRegistro(item); 
				boolean eventos = isEventos(item);
				
				// Only leaf rows are edited, so database items that have properties are skipped.
				if(item.getItemCount() > 0)	{
					return;
				}

				// El campo está en lista de no mostrar
				if(noMostrarKey(item.getText()))	{
					return;
				}

				// El campo es solo para visualizar
				if(noVisualizar(item.getText()))	{
					return;
				}

				// Si no tiene padre no es una propiedad
				if(item.getParentItem() == null)	{
					return;
				}
				
				if(item.getText().equals("local"))	{
					return;
				}
				
				// The property label picks the editor. In AlarmasDB, RegistroDB and EventosDB,
				// "registro" stays editable only under RegistroDB, the two time fields stay
				// editable everywhere, and every other key is locked.
				if (item.getText().equals("tipo")) {
					if(alarma || registro || eventos) return;
					String[] c = new String[conectores.size()];
					conectores.toArray(c);
					setEditorCombo(item, editor, c);
				} else if (item.getText().equals("registro")) {
					if(alarma || eventos) return;
					setEditorCheck(editor, item, "true","false");
				} else if (item.getText().equals("tiempoDatosHistoricos") || item.getText().equals("tiempoDatosActuales") ) {
					// Example: "0" and "015" are rejected, "15" is accepted.
					setEditorArbolText(item, editor, "^[1-9][0-9]*$"); // Entero positivo, mínimo 1
				} else if (item.getText().equals("nombre") ) {
					if(alarma || registro || eventos) return;
					setEditorArbolText(item, editor, "^[A-Z]+[A-Za-z]*[0-9]*+$"); // Nombre de la BBDD debe empezar por mayus y unicamente puede tener sufijo de números
				} else if (item.getText().equals("descripcion") ) {
					if(alarma || registro || eventos) return;
					// Rejects any value containing "::" or "%%" or any of the characters &, < and
					// >.
					setEditorArbolText(item, editor, "^(?!.*(::|%%))[^&<>]*$");
				} else if (item.getText().equals("puerto") ) {
					if(alarma || registro || eventos) return;
					// One or more digits only.
					setEditorArbolText(item, editor, "^\\d+$");
				} else {
					if(alarma || registro || eventos) return;
					setEditorArbolText(item, editor, null); // cualquier caso
				}

				return;

			}
		});

	}

	private void setEditorCheck(final TreeEditor editor, final TreeItem item, String opcionSI, String opcionNO) {
		final Button btn = new Button(treeBBDD, SWT.CHECK);
		btn.setBackground(Colores.cAzulCeleste);

		// Dejamos seleccionado lo que había busquemos las Opciones de Si y No
		if (item.getText(1).trim().equals(opcionSI)) {
			btn.setSelection(true);
		}else {
			btn.setSelection(false);
		}
		
		// The cell text is whitened while the checkbox covers it; the commit paths set it back to
		// black.
		item.setForeground(1, Colores.cBlanco);
		// Cuando se necesitan capturar muchos eventos en un mismo objeto podemos utilizar un listener implementado en lugar de varios listener individuales
		Listener textListener = new Listener() {
			public void handleEvent(final Event e) {
				String valor = item.getText(1).trim(); 
				switch (e.type) {
				case SWT.FocusOut:
					if (btn.getSelection())
						item.setText(1, opcionSI);
					else
						item.setText(1, opcionNO);
					// The cell receives opcionSI or opcionNO, but Properties receives
					// String.valueOf(selection). The two agree for the "true" and "false" pair the
					// caller passes.
					valor = btn.getSelection()+"";
					btn.dispose();
					item.setForeground(1, Colores.cNegro);
					
					if(imgDistinto == null) {
						imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
					}
					item.getParentItem().setImage(1, imgDistinto);
					e.doit = false;
					break;
				case SWT.Traverse:
					switch (e.detail) {
					case SWT.TRAVERSE_RETURN:
						if (btn.getSelection())
							item.setText(1, opcionSI);
						else
							item.setText(1, opcionNO);
						valor = btn.getSelection()+"";

						btn.dispose();
						item.setForeground(1, Colores.cNegro);
						if(imgDistinto == null) {
							imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						}
						item.getParentItem().setImage(1, imgDistinto);
						e.doit = false;
						break;
					// Escape discards the change: valor keeps the old trimmed text, which is put
					// back into Properties unchanged below.
					case SWT.TRAVERSE_ESCAPE:
						valor = item.getText(1).trim();
						btn.dispose();
						e.doit = false;

						break;
					case SWT.TRAVERSE_TAB_PREVIOUS:
						if (btn.getSelection())
							item.setText(1, opcionSI);
						else
							item.setText(1, opcionNO);
						valor = btn.getSelection()+"";
						btn.dispose();
						item.setForeground(1, Colores.cNegro);
						if(imgDistinto == null) {
							imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						}
						item.getParentItem().setImage(1, imgDistinto);
						e.doit = false;
						break;
						
					case SWT.TRAVERSE_TAB_NEXT:
						if (btn.getSelection())
							item.setText(1, opcionSI);
						else
							item.setText(1, opcionNO);
						valor = btn.getSelection()+"";
						btn.dispose();
						item.setForeground(1, Colores.cNegro);
						if(imgDistinto == null) {
							imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						}
						item.getParentItem().setImage(1, imgDistinto);
						e.doit = false;

						break;
					}
					break;
				}
				
				// Runs for every handled event, including Escape and any unlisted traverse detail,
				// each of which re-stores the old value.
				Properties p = propBBDD.get(item.getParentItem().getText());
				if(p == null)	{
					return;
				}
				
				p.put(item.getText(), valor);
			}
		};
		btn.addListener(SWT.FocusOut, textListener);
		btn.addListener(SWT.Traverse, textListener);
		editor.setEditor(btn, item, 1);
		btn.setFocus();
	}

	protected void setEditorCombo(final TreeItem item, final TreeEditor editor, String[] s) {
		// EL item ya ha sido escogido lo situamos sin más.
		final Combo combo = new Combo(treeBBDD, SWT.NONE);
		combo.setBackground(Colores.cAzulCeleste);

		// Defaults to the first option when the current value is not in the list; if it appears
		// more than once, the last match wins.
		int seleccionado = 0;

		// añadimos opciones y guardamos el valor actual
		for (int i = 0; i < s.length; i++) {
			combo.add(s[i], i);
			if (s[i].equals(item.getText(1))) {
				seleccionado = i;
			}

		}

		combo.select(seleccionado);
		combo.setFocus();

		combo.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent event) {
				String valor = combo.getText();
				// The changed flag is set only when the text differs from the cell, but Properties
				// is always updated.
				if(!valor.equals(item.getText(1))) {
					if(imgDistinto == null) {
						imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
					}
					item.getParentItem().setImage(1, imgDistinto);
				}

				item.setText(1, combo.getText());
				combo.dispose();
				Properties p = propBBDD.get(item.getParentItem().getText());
				p.put(item.getText(), valor);
			}
		});

		combo.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				switch (event.keyCode) {
				// After committing, this case falls through into ESC, so the combo is disposed on
				// both Return and Escape; Escape alone changes nothing.
				case SWT.CR:
					String valor = combo.getText();
					if(!valor.equals(item.getText(1))) {
						if(imgDistinto == null) {
							imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						}
						item.getParentItem().setImage(1, imgDistinto);
					}
					item.setText(1, combo.getText());

					Properties p = propBBDD.get(item.getParentItem().getText());
					p.put(item.getText(), valor);
				case SWT.ESC:
					combo.dispose();
					break;
				}

			}

		});

		editor.setEditor(combo, item, 1);

	}

	/**
	 * A null or empty patron means any text is accepted. Losing focus and Return both commit, and
	 * a value that fails the pattern is dropped by disposing the field without touching the cell.
	 */
	protected void setEditorArbolText(final TreeItem item, TreeEditor editor, String patron) {
		// Mostrar el Text
		final Text text = new Text(treeBBDD, SWT.NONE);
		text.setBackground(Colores.cAzulCeleste);
		text.setText(item.getText(1));
		text.selectAll();
		text.setFocus();
		editor.setEditor(text, item, 1);

		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent event) {
				String valor = text.getText();
				
				if(patron != null && !patron.isEmpty() && !valor.matches(patron)) {
					if (!text.isDisposed()) {
						text.dispose();
					}
					
					return;
				}

				if(!valor.equals(item.getText(1))) {
					if(imgDistinto == null) {
						imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
					}
					item.getParentItem().setImage(1, imgDistinto);
				}

				item.setText(1, text.getText());
				text.dispose();
				Properties p = propBBDD.get(item.getParentItem().getText());
				if(p == null)	{
					return;
				}
				
				// For "clave", a blank value is not stored: clearing the cell hides the password
				// but keeps the stored one.
				if(!item.getText().equals("clave"))	{
					p.put(item.getText(), valor);	
				}else {
					if(!valor.isBlank() && !valor.isEmpty())	{
						p.put(item.getText(), valor);
					}
				}
				
			}

		});

		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				switch (event.keyCode) {
				case SWT.CR:
					String valor = text.getText();

					if(patron != null && !patron.isEmpty() && !valor.matches(patron)) {
						if (!text.isDisposed()) {
							text.dispose();
						}
						
						return;
					}

					if(!valor.equals(item.getText(1))) {
						if(imgDistinto == null) {
							imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						}
						item.getParentItem().setImage(1, imgDistinto);
					}

					item.setText(1, text.getText());
					text.dispose();
					Properties p = propBBDD.get(item.getParentItem().getText());
					// Same rule as on focus loss: a blank "clave" leaves the stored password
					// unchanged.
					if(!item.getText().equals("clave") || !valor.isBlank())	{
						p.put(item.getText(), valor);
					}
					break;

				case SWT.ESC:
					text.dispose();
					break;
				}

			}

		});

		// Live check after each key: an empty field turns red; otherwise, while the text fails the
		// pattern, the character before the cursor is removed and the check repeats, until the
		// text matches (white) or is empty.
		text.addListener(SWT.KeyUp, e -> {
			Point cursor = text.getSelection();
			if (text.getText().length() == 0) {
				text.setBackground(Colores.cRojo);
			}

			while (text.getText().length() >= 1) {
				String valor = text.getText();
				
				// El nombre se comprueba con la primera letra en mayúsculas
				if (item.getText().equals("nombre")) {
					// For "nombre", only the copy being checked gets its first letter uppercased;
					// the text in the field is not changed.
					valor = valor.substring(0, 1).toUpperCase() + valor.substring(1, valor.length());
				}
				if(patron == null || patron.isEmpty() ) {
					break;
				}
										
				if (valor.matches(patron)) {
					text.setBackground(Colores.cBlanco);
					return;
				}

				text.setBackground(Colores.cRojo);
				cursor = text.getSelection();
				// A cursor at position 0 is treated as 1, so the first character is the one
				// removed.
				if (cursor.x < 1)
					cursor.x = 1;
				// Si matches devuelve false se quita el carácter anterior al cursor:
				if (valor.length() > 0) {
					// Inicio
					String txtACopiar = valor.substring(0, cursor.x - 1);
					// Final
					if (cursor.x < valor.length()) {
						// Example: pattern "^\\d+$", text "12a" with the cursor at 3: "12" is
						// kept, the cursor goes to the end, and the next pass matches and turns
						// the field white.
						txtACopiar = txtACopiar + valor.substring(cursor.x);
					}

					text.setText(txtACopiar);

					if (cursor.x < text.getText().length()) {
						// proceso seleccionamos el caracter anterior al cursor.
						text.setSelection(cursor.x - 1);
					} else {
						// fin seleccionamos el ultimo caracter
						text.setSelection(text.getText().length());
					}

				} else {
					text.setText("");
				}
			}
		});

	}

}
