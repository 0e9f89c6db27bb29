package velvalix.editors.dispositivos;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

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

import spgn.pgn.opc.tag.serverssh.ClienteSpgn;
import spgn.pgn.util.csv.TagCSV;

import velvalix.colores.Colores;
import velvalix.dialogos.DialogoConectores;
import velvalix.view.VistaNavegador;

/**
 * Editor for the device tree: root "Red", one child per device and one grandchild per property,
 * with the value in column 1. Edits change the Properties in propDispositivos and go to the server
 * through the navegador client. doSave does nothing and the editor never reports dirty.
 */
public class EditorDispositivosBck2025_02_26 extends EditorPart {
	private Composite parent;
	VistaNavegador navegador;
	private Display display;
	private Composite compGen;
	private Tree treeRed;

	// imagenes utilizadas;
	private Image imgDir;
	private Image imgPlcAviso;
	private Image imgPlcDes;
	private Image imgPlc;
	private Image imgInterrogante;
	private Image imagenActualizar;
	private Image imagenRecargar;
	private Image imgOjo;
	private Image imgLapiz;
	private Image imgDistinto;

	/**
	 * Device properties by device name, as last received in setItemToDispositivo.
	 */
	private Hashtable<String, Properties> propDispositivos = new Hashtable<>();
	/**
	 * Connector alias to class name.
	 */
	private Properties conectores = new Properties();

	ToolBar tb;
	Color colorFondoDispositivos = Colores.cAzul01;
	private ToolItem btnActualizar;
	private TreeItem tRaiz;
	/**
	 * Aqui estan los campos que no vamos a mostrar y no permitiremos modificar
	 */
	String camposNoMostrar[] = { "nombre", "nombreAnterior", "operacion", "estado", "tipo" };
	
	/**
	 * Aqui los campos que nos solo visualizaremos del dispositivo
	 */
	String camposVisualizar[]= { "log","version","notas" };
	private ToolItem btnRecargarDriver;

	private Menu menu;
	
	private MenuItem modificar;

	private MenuItem cbNombre;

	private MenuItem eliminaDis;

	private MenuItem creaDisp;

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
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		parent.setLayout(null);
		display = parent.getDisplay();

		compGen = new Composite(parent, SWT.NONE);
		FillLayout fl = new FillLayout(SWT.VERTICAL);
		compGen.setLayout(fl);

		treeRed = new Tree(compGen, SWT.BORDER);
		treeRed.setHeaderVisible(true);

		GridData gridData = new GridData();
		gridData.grabExcessVerticalSpace = true;
		gridData.minimumHeight = 500;
		treeRed.setLayoutData(gridData);

		// primera columna del tree
		final TreeColumn colNombre = new TreeColumn(treeRed, SWT.LEFT);
		colNombre.setWidth(200);
		colNombre.setResizable(true);
		colNombre.setText("");

		// segunda columna del tree
		final TreeColumn colValor = new TreeColumn(treeRed, SWT.LEFT);
		colValor.setWidth(500);
		colValor.setResizable(true);
		colValor.setText("Valor");

		tRaiz = new TreeItem(treeRed, SWT.NONE);
		tRaiz.setText("Red");

		if (imgDir == null)
			imgDir = new Image(display,
					getClass().getResourceAsStream("/icons/spgn/png/red_Ok16x16.png"));

		tRaiz.setImage(imgDir);
		createToolBar(parent);

		// ahora crearemos todos los menus que vamos usar para hacer cualquier acción
		this.createMenus(parent);

		parent.addListener(SWT.Resize, e -> {

			// The parent has no layout, so both children are placed by hand: a 25 px toolbar on
			// top, the tree below. Example: an 800 x 600 parent gives the toolbar 0,0,800,25 and
			// the tree 0,25,800,575.
			compGen.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height - 25);
			tb.setBounds(0, 0, parent.getBounds().width, 25);
		});

		addListenerArbol();

	}

	private void createMenus(Composite padre) {
		menu = new Menu(treeRed.getShell(), SWT.POP_UP);

		// menu desplegable para cambiar el nombre
		setEnableModificar(true);
		setEnableCambiaNombre(true);
		setEnableEliminaDispositivo(true);
		setEnableCreaDispositivo(true);
		
		treeRed.setMenu(menu);
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				// Without a connection the menu is emptied, since every action sends a request.
				if(!navegador.getRaizLocal().isConectado()) {
					setEnableModificar(false);
					setEnableCambiaNombre(false);
					setEnableEliminaDispositivo(false);
					setEnableCreaDispositivo(false);
					return;
				}				
				
				// With nothing selected all four items stay.
				if (treeRed.getSelectionCount() <= 0)
					return;
				TreeItem ti = treeRed.getSelection()[0];

				if(!ti.equals(tRaiz)) {
					EditorDispositivosBck2025_02_26.this.setEnableCreaDispositivo(false);
				}

				// Rename and delete apply only to direct children of the root, and never to
				// "local".
				if (ti.getParentItem() == null || !ti.getParentItem().equals(tRaiz) || ti.getText().equals("local")) {
					EditorDispositivosBck2025_02_26.this.setEnableCambiaNombre(false);
					EditorDispositivosBck2025_02_26.this.setEnableEliminaDispositivo(false);
				}

				// A device gets an image in column 1 only after one of its properties is edited,
				// so "GUARDAR CAMBIOS" is offered only for devices with unsent edits.
				if (ti.getImage(1) == null)
					setEnableModificar(false);
			}

			// Items are disposed, not disabled, so all four are rebuilt after every close and the
			// next menuShown starts from a full menu.
			public void menuHidden(MenuEvent e) {
				setEnableModificar(true);
				setEnableCambiaNombre(true);
				setEnableEliminaDispositivo(true);
				setEnableCreaDispositivo(true);
			}
		});

	}

	

	// para crear dispositivo
	private void setEnableCreaDispositivo(boolean enable) {
		if (enable) {
			if (creaDisp==null || creaDisp.isDisposed()) {																			
				creaDisp = new MenuItem(menu, SWT.PUSH, menu.getItemCount());
				creaDisp.setText("CREAR DISPOSITIVO");
				creaDisp.addListener(SWT.Selection, e -> listenerCreaDispositivo());
			}
		} else {
			if (creaDisp != null && !creaDisp.isDisposed()) {
				creaDisp.dispose();
			}			
		}
	}
	
	private void listenerCreaDispositivo() {
		InputDialog dlg = new InputDialog(parent.getShell(), "CREAR NUEVO ", "ESCRIBE EL NOMBRE DEL NUEVO DISPOSITIVO",
				"", null);

		// open
		int valor = dlg.open();
		if (valor == InputDialog.OK) {
			// An empty name closes the dialog without a message.
			if(dlg.getValue().isEmpty())return;
			String nombre = dlg.getValue();			
			// Only a name matching TagCSV.patrones[0] is sent; otherwise the user is told and
			// nothing changes.
			if(nombre.matches(TagCSV.patrones[0])) {
				navegador.getCliente().solicita((byte) 21, dlg.getValue().getBytes());
				// desactiva todo el control...
				setEnableControl(false);
			}else {
				MessageBox b = new MessageBox(parent.getShell(), SWT.ICON_INFORMATION);
				b.setText("NOMBRE NO VALIDO");
				b.setMessage("El nombre debe de empezar con mayusculas\n\r solo usar caracteres \n\ry si quieres puede terminar en n\u00fameros");
				b.open();
			}
		}
		
	}
	
	private void setEnableEliminaDispositivo(boolean enable) {
		if (enable) {
			if (eliminaDis==null || eliminaDis.isDisposed()) {													
				eliminaDis = new MenuItem(menu, SWT.PUSH, menu.getItemCount());
				eliminaDis.setText("ELIMINAR");
				eliminaDis.addListener(SWT.Selection, e -> listenerEliminaDispositivo());
			}
		} else {
			if (eliminaDis != null && !eliminaDis.isDisposed()) {
				eliminaDis.dispose();
			}			
		}		
	}
	
	private void listenerEliminaDispositivo() {
		
		if(treeRed.getSelectionCount()<=0)return;
		TreeItem t = treeRed.getSelection()[0];
		// aqui sobre un dispositivo??
		if(!t.getParentItem().equals(tRaiz))return;
		
		// aqui verificamos que quieres borrar el dispositivo
		MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
		mb.setMessage("QUIERES ELIMINAR EL DISPOSITIVO  ("+t.getText()+")");
		int opcion =mb.open();
		if(opcion!=SWT.YES)return;				
		// The name is read before the item is disposed, since getText on a disposed TreeItem
		// throws.
		byte[] bytesMandar = t.getText().getBytes();	
		t.dispose();
		navegador.getCliente().solicita((byte) 22, bytesMandar);
		setEnableControl(false);
		disposePropiedades(t);
	}

	// para cambiar el nombre del dispositivo
	private void setEnableCambiaNombre(boolean enable) {
		if (enable) {
			if (cbNombre==null || cbNombre.isDisposed()) {													
				// Inserted at index 0 while delete and create are appended, so with the rebuild
				// order used in createMenus and menuHidden the menu always reads rename, save,
				// delete, create.
				cbNombre = new MenuItem(menu, SWT.PUSH, 0);
				cbNombre.setText("CAMBIAR NOMBRE");
				cbNombre.addListener(SWT.Selection, e -> listenerCambiaNombreDispositivo());
			}
		} else {
			if (cbNombre != null && !cbNombre.isDisposed()) {
				cbNombre.dispose();
			}			
		}
	}
	
	
	private void listenerCambiaNombreDispositivo() {
		if (treeRed.getSelectionCount() <= 0)
			return;
		TreeItem ti = treeRed.getSelection()[0];
		if (ti.getParentItem() == null || !ti.getParentItem().equals(tRaiz))
			return;
		InputDialog dlg = new InputDialog(parent.getShell(), "CAMBIAR EL NOMBRE ", "ESCRIBE EL NUEVO NOMBRE",
				ti.getText(), null);
		// open
		int valor = dlg.open();
		if (valor == InputDialog.OK) {
			// busca las propiedades
			Properties prop = propDispositivos.get(ti.getText());

			// muta
			prop.put("nombreAnterior", ti.getText());
			prop.put("nombre", dlg.getValue());

			// Read before ti is disposed below. The message is "<current name>::<properties
			// text>", with the new name carried inside the properties under "nombre".
			String nombre = ti.getText();
			try (StringWriter sw = new StringWriter();) {
				prop.store(sw, "");
				String enviar = nombre + "::" + sw.toString();

				navegador.getCliente().solicita((byte) 20, enviar.getBytes());
				// ahora tenemos que eliminar el objeto y las propiedades del arbol por que el
				// servidor nos enviará el nuevo objeto con la nueva infor
				disposePropiedades(ti);
				ti.dispose();

				// desactiva todo el control...
				setEnableControl(false);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	
	//aqui la opcion de guardar cambios dispositivos
	private void setEnableModificar(boolean enable) {
		if (enable) {
			if (modificar==null || modificar.isDisposed()) {													
				modificar = new MenuItem(menu, SWT.PUSH, 0);
				modificar.setText("GUARDAR CAMBIOS");
				modificar.addListener(SWT.Selection, e -> listenerModificaDispositivo());
			}
		} else {
			if (modificar != null && !modificar.isDisposed()) {
				modificar.dispose();
			}			
		}		
	}
	
	private void listenerModificaDispositivo() {
		if(treeRed.getSelectionCount()<=0)return;
		TreeItem ti = treeRed.getSelection()[0];
		if(!ti.getParentItem().equals(tRaiz ))return;
		MessageBox mb  = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
		mb.setMessage("VAS A MODIFICAR EL DISPOSITIVO "+ti.getText());				
		int opcion =mb.open();			
		if(opcion==SWT.YES) {
			String nombre = ti.getText();			
			Properties prop = propDispositivos.get(ti.getText());
			
			try(StringWriter sw = new StringWriter();) {
				prop.store(sw, "");
				String enviar = nombre + "::" + sw.toString();
				navegador.getCliente().solicita((byte) 20,enviar.getBytes());
				//desactiva todo el control...
				setEnableControl(false);
								
			} catch (IOException e) {
				e.printStackTrace();
			}					
		}else 
			return;
	}

	private void createToolBar(Composite padre) {
		tb = new ToolBar(parent, SWT.BORDER);
		tb.setLayout(new FillLayout());
		tb.setBackground(colorFondoDispositivos);

		btnActualizar = new ToolItem(tb, SWT.FLAT | SWT.PUSH);
		if (imagenActualizar == null)
			imagenActualizar = getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.setImage(imagenActualizar);
		btnActualizar.addListener(SWT.Selection, e -> {

			if (getNavegador() == null) {
				setNavegador(null);
			}
			listenerSincroDispositivos();
		});

		// dispose del objeto
		btnActualizar.addDisposeListener(e -> {
			btnActualizar.getImage().dispose();
		});

		btnRecargarDriver = new ToolItem(tb, SWT.FLAT | SWT.PUSH);
		btnRecargarDriver.setToolTipText("RECARGAR CONECTORES");
		if (imagenRecargar == null)
			imagenRecargar = getImage(display, "/icons/spgn/treeDispositivos/actualizarDriver16x16.png");
		btnRecargarDriver.setImage(imagenRecargar);
		btnRecargarDriver.addListener(SWT.Selection, e -> {

			if (getNavegador() == null) {
				setNavegador(null);
			}
			listenerRecargaConectores();
		});

		// dispose del objeto
		btnRecargarDriver.addDisposeListener(e -> {
			btnRecargarDriver.getImage().dispose();
		});

		// ajustamos a un tamaño ideal
		tb.pack();
	}

	/**
	 * vamos a seleccionar los conectores offline
	 * 
	 */
	protected void listenerRecargaConectores() {
		DialogoConectores dc = new DialogoConectores(conectores);
		int result = dc.open();
		// The connectors are sent only when the dialog returns SWT.YES. The tree is locked even if
		// writing them fails.
		if (SWT.YES != result)
			return;

		try (StringWriter sw = new StringWriter();) {

			conectores.store(sw, "");
			navegador.getCliente().solicita((byte) 19, sw.toString().getBytes());

		} catch (IOException e) {
			e.printStackTrace();
		}

		// desactiva todo el control...
		setEnableControl(false);
	}

	/**
	 * Every action here that sends a request calls this with false, locking the tree and the
	 * reload button.
	 */
	public void setEnableControl(boolean b) {
		treeRed.select(tRaiz);
		treeRed.setEnabled(b);
		if (btnRecargarDriver != null && !btnRecargarDriver.isDisposed())
			btnRecargarDriver.setEnabled(b);
	}

	public void listenerSincroDispositivos() {
		// pedimos al PLC con todos los conectores
		ClienteSpgn cl = navegador.getCliente();
		cl.solicita((byte) 18, null);
		// pedimos cargar todos los automatas que tengo en driver
		cl.solicita((byte) 17, null);
		// desactiva todo el control...
		setEnableControl(false);
	}

	/**
	 * Releases only images this editor created. Each is checked first, as the button dispose
	 * listeners may already have released two of them.
	 */
	@Override
	public void dispose() {
		if (imgDir != null && !imgDir.isDisposed())
			imgDir.dispose();
		if (imgPlcAviso != null && !imgPlcAviso.isDisposed())
			imgPlcAviso.dispose();
		if (imgPlcDes != null && !imgPlcDes.isDisposed())
			imgPlcDes.dispose();
		if (imgPlc != null && !imgPlc.isDisposed())
			imgPlc.dispose();
		if (imgInterrogante != null && !imgInterrogante.isDisposed())
			imgInterrogante.dispose();
		if (imagenActualizar != null && !imagenActualizar.isDisposed())
			imagenActualizar.dispose();
		if (imagenRecargar != null && !imagenRecargar.isDisposed())
			imagenRecargar.dispose();
		if (imgOjo != null && !imgOjo.isDisposed())
			imgOjo.dispose();
		if (imgLapiz != null && !imgLapiz.isDisposed())
			imgLapiz.dispose();
		if (imgDistinto != null && !imgDistinto.isDisposed())
			imgDistinto.dispose();
	}

	@Override
	public void setFocus() {

	}

	public VistaNavegador getNavegador() {
		return navegador;
	}

	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}

	/**
	 * este metodo carga la imagene a partir del path
	 * 
	 * @param display en donde se trabaja
	 * @param pathImg path que se quiere cargar
	 * @return imagen
	 */
	public Image getImage(Display display, String pathImg) {
		// Any failure, a missing resource included, becomes a RuntimeException naming the path.
		try {
			InputStream is = getClass().getResourceAsStream(pathImg);
			Image im = new Image(display, is);
			is.close();
			return im;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image with name [" + pathImg + "]", e);
		}
	}

	public void setItemToDispositivo(Properties p) {
		String nombre = p.getProperty("nombre");
		if(nombre==null)return;
		TreeItem t = getItemByNombre(nombre);
		if (t == null) {
			// New devices go in at the top of the root, "local" at the bottom.
			if (nombre.equals("local"))
				t = new TreeItem(tRaiz, SWT.NONE);
			else
				t = new TreeItem(tRaiz, SWT.NONE, 0);
			t.setText(p.getProperty("nombre"));
		} else {
			// Clearing the column 1 image drops the pending-edit mark, so a device sent again no
			// longer offers "GUARDAR CAMBIOS".
			t.setImage(1, null);
		}

		// "local" gets no property rows and always the ok icon. It is never stored in
		// propDispositivos.
		if (nombre.equals("local")) {
			// ponemos el icono de ok
			ponImagendisp(t, "ok", "on");
			return;
		}

		// ahora lo cargamos las propiedades eso nos podemos saltar las que no queremos
		// mostrar
		disposePropiedades(t);
		for (Map.Entry<Object, Object> e : p.entrySet()) {
			String key = (String) e.getKey();					
			if (noMostrarKey(key))
				continue;
			// Properties iterates in hash order, so each child is placed by name instead.
			int posicion = getPosicionInsertar(key, t);
			TreeItem tI = new TreeItem(t, 0, posicion);
			tI.setText(key);
			if (key.equals("conector")) {
				String nombreClase = (String) e.getValue();
				// The stored value is a class name; the tree shows its alias from conectores.
				tI.setText(1, getAliasConector(nombreClase));
			} else
				tI.setText(1, (String) e.getValue());
			//pone al lado el icono
			ponIconoProp(tI);
		}

		ponImagendisp(t, (String) p.get("estado"), (String) p.get("habilitado"));
		// por ultimo cargamos estas propiedades en sus propiedades
		propDispositivos.put(nombre, p);
	}

	/**
	 * cuando viene la clase, me manda el alias
	 * 
	 * @param nombreClase
	 * @return el alias de la clase que se quiere buscar
	 */
	private String getAliasConector(String nombreClase) {
		// conectores maps alias to class name, so this searches by value. An unknown class name is
		// shown as it is.
		for (Map.Entry<Object, Object> en : conectores.entrySet()) {
			if (((String) en.getValue()).equals(nombreClase)) {
				return (String) en.getKey();
			}
		}
		return nombreClase;

	}

	/**
	 * esta clase nos ayuda a devolver la posicion corrspondiente a la propiedad
	 * 
	 * @param nombre
	 * @param parent
	 * @return
	 */
	private int getPosicionInsertar(String nombre, TreeItem parent) {
		// intentamos encontrarlo en el orden alfabetico
		for (int i = 0; i < parent.getItemCount(); i++) {
			// Returns the index of the first child that sorts after nombre, ignoring case, so a
			// new key goes after equal ones. Example: children "ip" and "puerto" with nombre
			// "Habilitado" give 0, and "zona" gives 2.
			String actual = parent.getItem(i).getText();
			if (actual.compareToIgnoreCase(nombre) > 0)
				return i;
		}
		return parent.getItemCount();
	}
	
	/**
	 * Aqui vemos si la propiedad la solo la vamos a ver.
	 * @param tI
	 */
	private void ponIconoProp(TreeItem tI) {
		for(String campo:camposVisualizar) {
			if(campo.equals(tI.getText(0))) {
				if(imgOjo==null)
					imgOjo = new Image(display,
							getClass().getResourceAsStream("/icons/spgn/png/OjoReal16x16.png"));
				tI.setBackground(1,Colores.cGris03);
				tI.setImage(imgOjo);
				return;
			}
		}
		if(imgLapiz==null)
			imgLapiz = new Image(display,
					getClass().getResourceAsStream("/icons/spgn/treeDispositivos/lapizSimple16x16.png"));
		tI.setBackground(1,Colores.cBlanco);
		tI.setImage(imgLapiz);			
	}



	private boolean noVisualizar(String key) {
		for(String campo:camposVisualizar) {
			if(campo.equals(key))return true;
		}
		return false;
	}

	/**
	 * cundo aparece un key determinamos si lo mostramos o no
	 * 
	 * @param key
	 * @return
	 */
	private boolean noMostrarKey(String key) {
		boolean resultado = false;
		for (String campo : camposNoMostrar) {
			if (campo.equals(key))
				return true;
		}
		return resultado;
	}

	private void ponImagendisp(TreeItem t, String estado, String habilitado) {

		try {

			// A disabled device shows grey whatever its estado. Both flags are compared trimmed
			// and ignoring case. A null flag throws and lands in the catch below.
			if (!habilitado.trim().equalsIgnoreCase("on")) {
				if (imgPlcDes == null) {
					imgPlcDes = new Image(display, getClass()
							.getResourceAsStream("/icons/spgn/treeDispositivos/automataGris16x16.png"));
				}
				t.setBackground(0, Colores.cGris03);
				t.setImage(imgPlcDes);
				return;
			}

			if (!estado.trim().equalsIgnoreCase("ok")) {
				if (imgPlcAviso == null) {
					imgPlcAviso = new Image(display, getClass()
							.getResourceAsStream("/icons/spgn/treeDispositivos/plcAviso16x16.png"));

				}
				t.setBackground(0, Colores.cRojo);
				t.setImage(imgPlcAviso);
			} else {
				if (imgPlc == null) {
					imgPlc = new Image(display, getClass()
							.getResourceAsStream("/icons/spgn/treeDispositivos/automata116x16.png"));
				}
				t.setBackground(0, Colores.cVerdeConectado);
				t.setImage(imgPlc);

			}
		} catch (Exception e) {
			e.printStackTrace();
			// si se cae es porque no tenemos definido el estado inicial
			if (imgInterrogante == null) {
				imgInterrogante = new Image(display,
						getClass().getResourceAsStream("/icons/spgn/treeTag/interrogante16x16.png"));
			}
			t.setImage(imgInterrogante);
		}
	}

	private void disposePropiedades(TreeItem t) {
		if (t == null || t.isDisposed())
			return;
		// Always index 0, because disposing a child shifts the rest down.
		while (t.getItemCount() > 0) {
			t.getItem(0).dispose();
		}

	}

	/**
	 * Matches column 0 exactly. A null or empty name finds nothing.
	 */
	private TreeItem getItemByNombre(String nombre) {
		if (nombre == null || nombre.isEmpty())
			return null;
		for (int i = 0; i < tRaiz.getItemCount(); i++) {
			TreeItem ti = tRaiz.getItem(i);
			if(ti==null)continue;
			if (ti.getText(0).equals(nombre))
				return ti;
		}
		return null;
	}

	public Properties getConectores() {
		return conectores;
	}

	public void setConectores(Properties conectores) {
		// Empties the previous object too, so a reference returned earlier by getConectores ends
		// up empty.
		this.conectores.clear();
		this.conectores = conectores;
	}

	/**
	 * aqui para cambiar el valor de la propiedad del dispositivo
	 */
	// LISTENER PARA CAMBIAR EL VALOR
	private void addListenerArbol() {
		// listener para editar un valor de un tag.
		final TreeEditor editor = new TreeEditor(treeRed);
		// The editor must have the same size as the cell
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// special listener
		treeRed.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				if (treeRed.getSelectionCount() <= 0)
					return;
				final TreeItem item = treeRed.getSelection()[0];
								
				// aqui solo quiero modificar los elementos que no tengan hijos
				if (item.getItemCount() > 0)
					return;

				// los nombres de las propiedades que no se muestra no se deben moficiarse
				if (noMostrarKey(item.getText()))
					return;
				
				// las propiedades que solo se visualizan no son editables
				if(noVisualizar(item.getText()))
					return;

				// el nodo raiz no se edita
				if (item.getParentItem() == null)
					return;
				if (item.getText().equals("local"))
					return;
				
				// Each key gets its own editor: conector a combo of the aliases in conectores,
				// habilitado a check box, descripcion and the numeric keys a text checked against
				// a pattern, anything else free text.
				if(item.getText().equals("conector")) {
					//aqui vamos a generar un combo con todos las posibilidades de crear un nuevo conector
					//ahorra capturamos las properties correspondientes					
					Set<Object> clave = conectores.keySet();
					String s[] = new String[clave.size()];
					clave.toArray(s);
								
					setEditorCombo(item,editor,s);
					
										
				}else {															
					if(item.getText().equals("habilitado")) {
						setEditorCheck(editor,item,"on","off");	
					}else {
						if(item.getText().equals("descripcion")) {
							// The description may not contain "::", the separator in the requests
							// built above, nor "%%", "&", "<" or ">".
							setEditorArbolText(item,editor,"^(?!.*(::|%%))[^&<>]*$");	
						}else {
							if(item.getText().equals("puerto") || item.getText().equals("t_muerto")) {
								// One or more digits and nothing else.
								setEditorArbolText(item,editor,"^\\d+$");	
							}else {
								setEditorArbolText(item,editor,null);												
							}
						}
					}
				}			
			}
		});
	}

	private void setEditorCheck(TreeEditor editor, TreeItem item, String opcionSI, String opcionNO) {
		Button btn = new Button(treeRed, SWT.CHECK);
		if (item.getText(1).trim().equals(opcionSI))
			btn.setSelection(true);
		else
			btn.setSelection(false);
		// White text on the white value cell hides the old value while the check box covers it; a
		// commit puts it back to black.
		item.setForeground(1, Colores.cBlanco);		
		
		
		Listener textListener = new Listener() {
			public void handleEvent(final Event e) {
				switch (e.type) {
				
				case SWT.FocusOut:
					ponValor(btn,item);					
					btn.dispose();
					item.setForeground(1, Colores.cNegro);
					break;
				case SWT.Traverse:					
					switch (e.detail) {
					case SWT.TRAVERSE_ESCAPE:
						btn.dispose();
						item.setForeground(1, Colores.cNegro);
						e.doit = false;
						break;
					case SWT.TRAVERSE_RETURN:
						ponValor(btn,item);						
						btn.dispose();
						item.setForeground(1, Colores.cNegro);
						e.doit = false;
						break;	
					}
					break;
				}
			}
			
			private void ponValor(Button btn, TreeItem item) {
				
				// Only a real change marks the parent device and updates its Properties. The cell
				// then holds exactly opcionSI or opcionNO.
				if (btn.getSelection()) {
					if(!item.getText(1).equals(opcionSI)) {
						if(imgDistinto==null)
							imgDistinto = new Image(display,
									getClass().getResourceAsStream("/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png"));						
						item.getParentItem().setImage(1,imgDistinto);
						// tengo que avisar que ha cambiado las propiedades
						item.setData(true);					
							
						
						item.setText(1, opcionSI);
						Properties p = propDispositivos.get(item.getParentItem().getText());
						if (p == null)
							return;
						p.put(item.getText(), opcionSI);
						
					}
					
				} else {
					if(!item.getText(1).equals(opcionNO)) {
						if(imgDistinto==null)
							imgDistinto = new Image(display,
									getClass().getResourceAsStream("/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png"));						
						
						item.getParentItem().setImage(1,imgDistinto);
						// tengo que avisar que ha cambiado las propiedades
						item.setData(true);
						
						
						item.setText(1, opcionNO);
						Properties p = propDispositivos.get(item.getParentItem().getText());
						if (p == null)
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
	
	
	protected void setEditorCombo(TreeItem item, TreeEditor editor, String[] s) {
		final Combo combo = new Combo(treeRed, SWT.NONE);
		int seleccionado = 0;
		for (int i = 0; i < s.length; i++) {
			combo.add(s[i], i);
			if (s[i].equals(item.getText(1)))
				seleccionado = i;
		}
		combo.select(seleccionado);
		combo.setFocus();
		combo.addFocusListener(new FocusAdapter()  {
			public void focusLost(FocusEvent event) {
				
				final String valor = combo.getText();
				// ponemos todas las opciones que entonces si salimos de la caja con enter se quedan....
				if (!valor.equals(item.getText(1))) {
					if (imgDistinto == null)
						imgDistinto = new Image(display, getClass()
								.getResourceAsStream("/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png"));
					item.getParentItem().setImage(1, imgDistinto);
				}
				
				item.setText(1, combo.getText());
				combo.dispose();
				Properties p = propDispositivos.get(item.getParentItem().getText());					
				// The combo lists aliases, so for conector the alias is turned back into its class
				// name before it is stored.
				if(item.getText().equals("conector")) {
					String nombreConector = (String) conectores.get(valor);
					p.put(item.getText(), nombreConector);
				}else {
					p.put(item.getText(), valor);
				}
								
			};
		});
		
		
		//lo utilizamos para capturar si tenemos un keCode
		combo.addKeyListener(new KeyAdapter() {
			public void keyPressed(final KeyEvent event) {
				switch (event.keyCode) {
				case SWT.CR:
					final String valor = combo.getText();
					// ponemos todas las opciones que entonces si salimos de la caja con enter se quedan....
					if (!valor.equals(item.getText(1))) {
						if (imgDistinto == null)
							imgDistinto = new Image(display, getClass()
									.getResourceAsStream("/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png"));
						item.getParentItem().setImage(1, imgDistinto);
					}					
					item.setText(1, combo.getText());
					Properties p = propDispositivos.get(item.getParentItem().getText());										
					if(item.getText().equals("conector")) {
						p.put(item.getText(), (String) conectores.get(valor));
					}else {
						p.put(item.getText(), valor);
					}
					
				// The Enter case above has no break and falls through here, so Enter always ends
				// by disposing the combo.
				case SWT.ESC:
					combo.dispose();
					break;
				}				
			}			
		});
		
		editor.setEditor(combo, item, 1);

	}
	
	protected void setEditorArbolText(final TreeItem item, final TreeEditor editor, String patron) {
		final Text text = new Text(treeRed, SWT.NONE);
		text.setText(item.getText(1));
		text.selectAll();
		text.setFocus();
		
		//aqui hacemos que la captura del focus y envier los campos correspondientes
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				final String valor = text.getText();
				// An invalid value leaves the field open and changes neither the cell nor the
				// Properties.
				if (patron != null && !patron.isEmpty()) {
					if (valor.matches(patron))
						;
					else
						return;
				}			
				if (!valor.equals(item.getText(1))) {
					if (imgDistinto == null)
						imgDistinto = new Image(display, getClass()
								.getResourceAsStream("/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png"));
					item.getParentItem().setImage(1, imgDistinto);
				}
				
				item.setText(1, text.getText());
				text.dispose();
				
				Properties p = propDispositivos.get(item.getParentItem().getText());
				if (p == null)
					return;
				p.put(item.getText(), valor);
				
			};
		});
		
		
		//lo utilizamos para capturar si tenemos un keCode
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(final KeyEvent event) {
				switch (event.keyCode) {
				case SWT.CR:
					
					final String valor = text.getText();
					
					//no pasa si no cumple con el patron. 
					if (patron != null && !patron.isEmpty()) {
						if (valor.matches(patron))
							;
						else
							return;
					}	
									
					// ponemos todas las opciones que entonces si salimos de la caja con enter se quedan....
					if (!valor.equals(item.getText(1))) {
						if (imgDistinto == null)
							imgDistinto = new Image(display, getClass()
									.getResourceAsStream("/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png"));
						item.getParentItem().setImage(1, imgDistinto);
					}
					
					//ahora cerramos el texto
					item.setText(1, text.getText());
					text.dispose();
					
					//y finalmente se acutliza la propiedad del dipositivo
					Properties p = propDispositivos.get(item.getParentItem().getText());
					p.put(item.getText(), valor);
					
				// The Enter case above has no break and falls through here, so a valid Enter
				// always ends by disposing the field.
				case SWT.ESC:
					text.dispose();
					break;
				}				
			}			
		});
		
		editor.setEditor(text, item, 1);
		
		// validacion del texto con el patron al soltar cada tecla
		text.addListener(SWT.KeyUp, event -> {
			// capture los cambios
			final Point cursor = text.getSelection();

			// An empty field is marked red even when there is no pattern.
			if (text.getText().length() == 0)
				text.setBackground(Colores.cRojo);

			// check el tamaño del texto
			while (text.getText().length() >= 1) {
				final String valor = text.getText();

				// si el patron es nulo entonces no has llevaod ninguna validacion de nada
				if (patron == null || patron.isEmpty())
					break;

				// si pasa tenemos que darle la orden de que no se modifique
				if (valor.matches(patron)) {
					text.setBackground(Colores.cBlanco);
					break;
				}
				// vemos el fallo donde esta y lo borramos
				text.setBackground(Colores.cRojo);

				// le quitamos el caracter anterior al cursor
				if (valor.length() > 0) {
					// A failing value loses the character just left of the caret position read at
					// key release, then is checked again. Example: pattern "^\\d+$" and "12a" with
					// the caret at 3 becomes "12", which matches.
					if (cursor.x <= 0 || cursor.x > valor.length())
						break;
					String txtACopiar = valor.substring(0, cursor.x - 1);
					if (cursor.x < valor.length())
						txtACopiar += valor.substring(cursor.x);

					text.setText(txtACopiar);

					// recolocamos el cursor
					if (cursor.x < text.getText().length()) {
						text.setSelection(cursor.x - 1);
					} else
						text.setSelection(text.getText().length());
				} else {
					text.setText("");
				}
			}
		});
	}	
}
