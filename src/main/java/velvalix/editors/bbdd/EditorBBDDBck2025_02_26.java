/*
 * Shows database configurations as a two-column tree (name, value) under a root item "Red" inside
 * an Eclipse editor, and lets the user edit, create, rename and delete them. setItemToBBDD turns
 * each received Properties into a database item with one child per visible key, and caches the
 * Properties in propBBDD by database name. The inline editors write edits into that same cached
 * Properties and flag the database item as changed. The context-menu actions serialize it and send
 * it through navegador.getCliente().solicita with a numeric request code. setNavegador must be
 * called before any menu or toolbar action, and after each request the tree stays disabled until
 * setEnableControl(true) is called.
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
import org.eclipse.jface.dialogs.Dialog;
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

/**
 * Editor para visualizar y conectar a la bases de datos.
 *
 */
public class EditorBBDDBck2025_02_26 extends EditorPart {

	/**
	 * Lista de campos que no se visualizaran.<br>
	 * <ul>
	 * <li>CONECTADO</li>
	 * <li>NOMBRE</li>
	 * </ul>
	 */
	String[] camposNoMostrar = new String[] { "conectado" , "nombre"};
	
	/**
	 * Lista de campos que si se visualizaran pero no son editables.<br>
	 * <ul>
	 * <li>log.</li>
	 * <li>driver.</li>
	 * <li>cadena de conexion.</li>
	 * </ul>
	 */
	String[] camposVisualizar = new String[] { "log", "driver", "cadenaConexion"};
	private Composite parent;
	private Display display;
	private Composite compGen;
	private Tree treeBBDD;
	private TreeItem tRaiz;
	private ToolBar tb;
	/**
	 * Background colour of the toolbar.
	 */
	private Color colorFondoBBDD=Colores.cFondoSoloRemoto;
	private ToolItem btnActualizar;
	private VistaNavegador navegador;
	/**
	 * Connector names offered by the "tipo" combo; filled by setConectores, never cleared,
	 * duplicates collapse and insertion order is not kept.
	 */
	private HashSet<String> conectores=new HashSet<String>();
	private Image imgDir;
	private Image imagenActualizar;
	/**
	 * Maps each database item's text (its "nombre" property) to its Properties; inline editors
	 * mutate these objects in place and the save and rename actions serialize them, so this is the
	 * single source of the values sent. Hashtable rejects null keys and values.
	 */
	private Hashtable<String, Properties> propBBDD=new Hashtable<String, Properties>();
	/**
	 * Images are loaded lazily on first use and released in dispose().
	 */
	private Image imgOjo;
	private Image imgLapiz;
	private Image imgBBDDMal;
	private Image imgBBDD;
	private Image imgInterrogante;
	protected Image imgDistinto;
	/**
	 * Menu items below are created and disposed on demand by the setEnable* methods; a null or
	 * disposed field means the item is currently absent from the menu.
	 */
	private Menu menu;
	private MenuItem modificar;
	private MenuItem cbNombre;
	private MenuItem creaBBDD;
	private MenuItem eliminaDis;
	private MenuItem verClave;
	
	public EditorBBDDBck2025_02_26() {
	}

	/**
	 * Each image is released only if it was loaded and is still alive; imagenActualizar is also
	 * disposed by the refresh button's dispose listener, and the isDisposed check keeps it from
	 * being disposed twice.
	 */
	public void dispose() {	
		
		if (imgDir != null && !imgDir.isDisposed())imgDir.dispose();
		if (imagenActualizar != null  && !imagenActualizar.isDisposed())imagenActualizar.dispose();
		if (imgOjo != null  && !imgOjo.isDisposed())imgOjo.dispose();
		if (imgLapiz != null  && !imgLapiz.isDisposed())imgLapiz.dispose();
		if (imgBBDDMal != null  && !imgBBDDMal.isDisposed())imgBBDDMal.dispose();
		if (imgBBDD != null  && !imgBBDD.isDisposed())imgBBDD.dispose();
		if (imgInterrogante != null  && !imgInterrogante.isDisposed())imgInterrogante.dispose();
		if (imgDistinto != null  && !imgDistinto.isDisposed())imgDistinto.dispose();
		super.dispose();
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

	/**
	 * Always false, so the workbench never asks to save; changes leave only through the
	 * context-menu actions.
	 */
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
		// The parent has no layout, so the resize listener below places the toolbar and tree by
		// hand.
		this.parent = parent;
		parent.setLayout(null);
		display = parent.getDisplay();
		compGen=new Composite(parent,SWT.NONE);
		compGen.setLayout(new FillLayout(SWT.VERTICAL));
		treeBBDD=new Tree(compGen,SWT.BORDER);
		treeBBDD.setHeaderVisible(true);
		
		GridData gd1 = new GridData();
		gd1.grabExcessVerticalSpace = true;
		gd1.minimumHeight=500;
		treeBBDD.setLayoutData(gd1);
		
		
	    // Column 0 holds the item name and column 1 its value; every inline editor works on column
	    // 1.
	    TreeColumn t2=new TreeColumn(treeBBDD,SWT.LEFT);
	    t2.setWidth(200);    
	    t2.setResizable(true);    
	    t2.setText("");

	    TreeColumn t3=new TreeColumn(treeBBDD,SWT.LEFT);
	    t3.setWidth(500);    
	    t3.setResizable(true);    
	    t3.setText("Valor");

	    // Database items are direct children of this root; their property items are grandchildren.
	    tRaiz=new TreeItem(treeBBDD, 0);
	    tRaiz.setText("Red");
	    
	    if(imgDir==null)
	    	imgDir=getImage(display, "/icons/spgn/png/red_Ok16x16.png");
	    tRaiz.setImage(imgDir);
	    
	    createToolBar(parent);
	    
	    createMenus(parent);
	    
	    // Toolbar takes the top 25 pixels and the tree the rest; for a 800x600 parent the toolbar
	    // gets (0,0,800,25) and compGen (0,25,800,575).
	    parent.addListener(SWT.Resize,e->{
	    	compGen.setBounds(0,25,parent.getBounds().width,parent.getBounds().height-25);
	    	tb.setBounds(0,0,parent.getBounds().width,25);
	    });
	    
	    addListenerArbol();
	}


	


	/**
	 * All four optional items are created first; the menu listener then removes the ones that do
	 * not apply to the current selection each time the menu opens.
	 */
	private void createMenus(Composite contenedor) {
		menu=new Menu(treeBBDD.getShell(),SWT.POP_UP);
		setEnableModificar(true);
		setEnableCambiaNombre(true);
		setEnableEliminaBBDD(true);
		setEnableCreaBBDD(true);
		
		treeBBDD.setMenu(menu);
		// Removing items on menuShown and recreating the four main ones on menuHidden gives the
		// next opening a full set to filter again; verClave is not recreated there.
		menu.addMenuListener(new MenuAdapter() {
			@Override
			
			public void menuShown(MenuEvent e) {
				// With nothing selected every action, including the password toggle, is removed.
				if(treeBBDD.getSelectionCount()<=0) {
					setEnableModificar(false);
					setEnableCambiaNombre(false);
					setEnableEliminaBBDD(false);
					setEnableCreaBBDD(false);
					setEnableVerClaves(false);
					return;
				}
				TreeItem ti=treeBBDD.getSelection()[0];
				boolean alarma=isAlarma(ti);
				boolean registro=isRegistro(ti);
				boolean eventos=isEventos(ti);
				
				// When the local root of the navigator is not connected no database action is
				// offered.
				if(!navegador.getRaizLocal().isConectado()) {
					setEnableModificar(false);
					setEnableCambiaNombre(false);
					setEnableEliminaBBDD(false);
					setEnableCreaBBDD(false);
					return;
				}
				
				if(treeBBDD.getSelectionCount()<0)return;
				// New databases can only be created from the root item.
				if (!ti.equals(tRaiz))setEnableCreaBBDD(false);
				// Rename and delete apply only to direct children of the root, and never to the
				// AlarmasDB, RegistroDB or EventosDB groups or their children.
				if(ti.getParentItem()==null ||
						! ti.getParentItem().equals(tRaiz) ||
						alarma ||
						registro ||
						eventos) {
					setEnableCambiaNombre(false);
					setEnableEliminaBBDD(false);
				}
				ti.getItemCount();
				// Column-1 image is the change marker the inline editors put on a database item,
				// and setItemToBBDD clears it, so "GUARDAR CAMBIOS" appears only for a database
				// with unsent edits.
				if (ti.getImage(1)==null) {
					setEnableModificar(false);
				}
				
				// Password toggle is offered only on a property item named "clave".
				if(ti.getText().equals("clave")){
					setEnableVerClaves(true);
				}
				else{
					setEnableVerClaves(false);
				}
			

			}
			
			@Override
			public void menuHidden(MenuEvent e) {
				setEnableModificar(true);
				setEnableCambiaNombre(true);
				setEnableEliminaBBDD(true);
				setEnableCreaBBDD(true);
			}
		
		});
	}


	

	/**
	 * True when the item or its parent is the "EventosDB" item; isAlarma and isRegistro follow the
	 * same rule for their group names.
	 */
	protected boolean isEventos(TreeItem item) {
		TreeItem itemParen=item.getParentItem();
		if( item!=null && item.getText().equals("EventosDB")||
			itemParen!=null && itemParen.getText().equals("EventosDB")) {
			return true;
		}else {
			return false;
		}
	}


	protected boolean isAlarma(TreeItem item) {
		TreeItem itemParen=item.getParentItem();
		if( item!=null && item.getText().equals("AlarmasDB")||
			itemParen!=null && itemParen.getText().equals("AlarmasDB")) {
			return true;
		}else {
			return false;
		}
	}


	protected boolean isRegistro(TreeItem item) {
		TreeItem itemParen=item.getParentItem();
		if( item!=null && item.getText().equals("RegistroDB")||
			itemParen!=null && itemParen.getText().equals("RegistroDB")) {
			return true;
		}else {
			return false;
		}
	}


	/**
	 * Label follows the cell: a password currently shown gives "OCULTAR CLAVE", an empty cell
	 * gives "VER CLAVE". The listener is attached once when the item is created and the label is
	 * refreshed on every call.
	 */
	private void setEnableVerClaves(boolean b) {
		if(b) {
			if(treeBBDD.getSelectionCount()<=0)return;
			TreeItem t=treeBBDD.getSelection()[0];
			if(t.getParentItem()==null)return;
			String id=t.getParentItem().getText();
			Properties p=propBBDD.get(id);
			String pw=p.getProperty("clave");
			
			String txt=t.getText(1);
			String texto;
			
			if (txt!=null && 
				   !txt.isBlank() && 
				   !txt.isEmpty())
					texto="OCULTAR CLAVE";
				else 
					texto="VER CLAVE";
			
			if(verClave==null ||
			   verClave.isDisposed()) {
				verClave=new MenuItem(menu,SWT.PUSH,menu.getItemCount());
				verClave.addListener(SWT.Selection, e-> listenerVerClave(texto));
			}
			verClave.setText(texto);
		}
		else {
			if(verClave!=null && !verClave.isDisposed())verClave.dispose();
		}
		
	}

	/**
	 * Decides from the current cell text, not from the label argument: a non-blank cell is
	 * cleared, an empty one gets the "clave" value of the parent database's cached Properties.
	 * Since setItemToBBDD never writes "clave" into column 1, the password starts hidden.
	 */
	private void listenerVerClave(String texto) {
		if(treeBBDD.getSelectionCount()<=0)return;
		TreeItem t=treeBBDD.getSelection()[0];
		String id=t.getParentItem().getText();
		Properties p=propBBDD.get(id);
		String pw=p.getProperty("clave");
		
		String txt=t.getText(1);
		if (txt!=null && 
			   !txt.isEmpty() && 
			   !txt.isBlank())
			t.setText(1,"");
		else
			t.setText(1,pw);
		setEnableVerClaves(true);
	}


	/**
	 * Menu para eliminar. Crea el menu si el parametro es TRUE.
	 * Destruye el menu si esta creado y el parametro es FALSE.
	 * 
	 * @param enable <li>TRUE : si queremos crear o mantener el menu.
	 *               <li>FALSE : si queremos borrar el menu.
	 */
	private void setEnableEliminaBBDD(boolean enable) {
		if (enable) {
			if (eliminaDis == null || eliminaDis.isDisposed()) {
				eliminaDis = new MenuItem(menu, SWT.PUSH, menu.getItemCount());
				eliminaDis.setText("ELIMINAR");
				eliminaDis.addListener(SWT.Selection, e -> listenerEliminaBBDD());
			}
		} else {
			if (eliminaDis != null && !eliminaDis.isDisposed())
				eliminaDis.dispose();
		}


	}
	
	/**
	 * Elimina una base de datos.
	 */
	private void listenerEliminaBBDD() {
		// After confirmation the name is sent with request code 27 using the platform default
		// charset, and the item and its children are removed locally at once.
		if(treeBBDD.getSelectionCount()<=0)return;
		TreeItem t=treeBBDD.getSelection()[0];
		if(!t.getParentItem().equals(tRaiz))return;
		MessageBox mb=new MessageBox(parent.getShell(),SWT.YES | SWT.NO);
		mb.setMessage("QUIERES ELIMINAR LA BASE DE DATOS  (" + t.getText() + ")");
		int opcion=mb.open();
		if(opcion!=SWT.YES)return;
		navegador.getCliente().solicita((byte) 27,t.getText().getBytes());
		setEnableControl(false);			
		disposePropiedades(t);
		t.dispose();
	}


	/**
	 * Appended at the end of the menu, while rename and save are inserted at index 0.
	 */
	private void setEnableCreaBBDD(boolean enable) {
		if(enable) {
			if(creaBBDD==null || creaBBDD.isDisposed()) {
				 creaBBDD=new MenuItem(menu,SWT.PUSH,menu.getItemCount());
				 creaBBDD.setText("CREAR BBDD");
				 creaBBDD.addListener(SWT.Selection, e-> listenerCreaBBDD());
			}
		}
		else {
			if(creaBBDD!=null && !creaBBDD.isDisposed())
				creaBBDD.dispose();
		}
	}
	
	/**
	 * Crea una nueva base de datos.
	 * Debe tener un nombre válido.
	 */
	private void listenerCreaBBDD() {
		InputDialog dlg=new InputDialog(parent.getShell()," NUEVA BASE DE DATOS","","",null);

		int valor=dlg.open();
		if (valor==Dialog.OK) {
			if (dlg.getValue().isEmpty())return;

			if (!nombreOk(dlg.getValue())) {
				MessageBox mb=new MessageBox(parent.getShell(),SWT.ICON_ERROR);
				mb.setMessage("NOMBRE NO VÁLIDO\nDEBE "
						+ "COMENZAR CON MAYUSCULAS\n"
						+ "NUMEROS SOLO AL FINAL\n"
						+ "SOLO VALORES ALFA NUMERICOS");
				mb.open();
				return;
			}
			navegador.getCliente().solicita((byte) 26,dlg.getValue().getBytes());
			setEnableControl(false);
		}

	}


	

	/**
	 * Comprueba que el nombre cumple los requisitos.
	 * 
	 * @param valor = nombre a evaluar.
	 * 
	 * @return <li>TRUE : El nombre cumple el patron.
	 *         <li>FALSE : El nombre NO cumple el patron.
	 */
	private boolean nombreOk(String valor) {

		// String.matches needs the whole name to match the pattern returned by
		// UtilBBDD.getPatron("nombre").
		if(valor==null)return false;
		
		String patron=UtilBBDD.getPatron("nombre");
		valor.matches(patron);
		
		boolean resultado=valor.matches(patron);
		return resultado;
	}


	/**
	 * Inserted at index 0 so it sits at the top of the menu.
	 */
	private void setEnableCambiaNombre(boolean enable) {
		if (enable) {
			if (cbNombre == null || cbNombre.isDisposed()) {
				cbNombre = new MenuItem(menu, SWT.POP_UP, 0);
				cbNombre.setText("CAMBIAR NOMBRE");
				cbNombre.addListener(SWT.Selection, e -> listenerCambiaNombreBBDD());
			}

		} else {

			if (cbNombre != null && !cbNombre.isDisposed())
				cbNombre.dispose();

		}


	}


	/**
	 * Renombra una base de datos.
	 * El nombre debe ser válido.
	 */
	private void listenerCambiaNombreBBDD() {
		// Only a database item directly under the root can be renamed.
		if(treeBBDD.getSelectionCount()<0)return;
		TreeItem ti=treeBBDD.getSelection()[0];
		
		if(ti.getParentItem()==null)return;
		if(!ti.getParentItem().equals(tRaiz))return;
		
		InputDialog dlg=new InputDialog(parent.getShell(),"CAMBIAR EL NOMBRE ","ESCRIBE EL NUEVO NOMBRE"
				,ti.getText(),null);
		
		int valor=dlg.open();
		if (valor==Dialog.OK) {
			if (dlg.getValue().isEmpty())return;

			if (!nombreOk(dlg.getValue())) {
				MessageBox mb=new MessageBox(parent.getShell(),SWT.ICON_ERROR);
				mb.setMessage("NOMBRE NO VÁLIDO\nDEBE "
						+ "COMENZAR CON MAYUSCULAS\n"
						+ "NUMEROS SOLO AL FINAL\n"
						+ "SOLO VALORES ALFA NUMERICOS");
				mb.open();
				return;
			}
			
			// The cached Properties object itself gets the new "nombre", so the cache changes
			// before any reply arrives.
			Properties prop=propBBDD.get(ti.getText());
			prop.put("nombre",dlg.getValue());

			String nombre=ti.getText();
			try (StringWriter sw = new StringWriter()) {

				prop.store(sw, "");
				
				// Message is the old name, "::", then the Properties.store text (a comment line, a
				// timestamp comment line and key=value lines); e.g. renaming "Ventas" sends
				// "Ventas::#..." with nombre set to the new name. The item and its children are
				// then disposed locally.
				String enviar=nombre+"::"+sw.toString();
				navegador.getCliente().solicita((byte) 25,enviar.getBytes());
				disposePropiedades(ti);
				ti.dispose();
				setEnableControl(false);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

		}
		
	}


	/**
	 * Menu para guardar cambios. Crea el menu si el parametro es TRUE.
	 * Destruye el menu si esta creado y el parametro es FALSE.
	 * 
	 * @param enable
	 *            <li>TRUE : si queremos crear o mantener el menu.
	 *            <li>FALSE : si queremos borrar el menu.
	 */
	private void setEnableModificar(boolean enable) {
		if(enable) {
			if (modificar == null || modificar.isDisposed()) {
				modificar = new MenuItem(menu, SWT.POP_UP, 0);
				modificar.setText("GUARDAR CAMBIOS");
				modificar.addListener(SWT.Selection, e -> listenerModificaBBDD());
			}
		}
			else {
				if(modificar!=null && !modificar.isDisposed()) 
					modificar.dispose();
				}

	}

	/**
	 * Modifica una base de datos.
	 */
	private void listenerModificaBBDD() {

		if(treeBBDD.getSelectionCount()<0)return;
		// Menu shows this action only on an item carrying the change marker, which the editors set
		// on database items, so the selection names a key of propBBDD.
		TreeItem ti=treeBBDD.getSelection()[0];
		Properties p=propBBDD.get(ti.getText());
		String nombre=ti.getText();
		String datos=getStringDeProperties(p);
		// Same code 25 and "name::properties" format as rename, with the name unchanged.
		navegador.getCliente().solicita((byte) 25,(nombre+"::"+datos).getBytes());
		setEnableControl(false);
	}


	/**
	 * Selecciona la raiz y habilita o deshabilita el control Tree.
	 */
	public void setEnableControl(boolean b) {
		// Root is selected first so later menu checks see the root, not a disposed or stale item.
		treeBBDD.select(tRaiz);
		treeBBDD.setEnabled(b);
	}

	

	/**
	 * Devuelve un fichero de propiedades como un String.
	 * 
	 * @param p = Properties.
	 * 
	 * @return 
	 * <li>String con el Properties.
	 * <li>NULL si hay error.
	 */
	private String getStringDeProperties(Properties p) {
		
		// Properties.store writes to an in-memory StringWriter; on IOException the caller gets
		// null.
		try (StringWriter sw = new StringWriter()) {
			p.store(sw, "");
			return sw.toString();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		return null;
		
	}


	public VistaNavegador getNavegador() {
		return navegador;
	}

	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}

	/**
	 * Crea la barra de herramientas con las opciones:<br>
	 * <ul>
	 * <li>Actualizar : listenerSincroBBDD()
	 * </ul>
	 * @param contenedor
	 */
	private void createToolBar(Composite contenedor) {
		
		// Builds on the parent field; it is the same composite passed as contenedor from
		// createPartControl.
		tb=new ToolBar(parent,SWT.BORDER);
		tb.setLayout(new FillLayout());
		tb.setBackground(colorFondoBBDD);
		
		btnActualizar=new ToolItem(tb,SWT.PUSH|SWT.FLAT);
		if(imagenActualizar==null)imagenActualizar=getImage(display,"/icons/spgn/png/actualizarRojo.png"
				+ "16x16.png");
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.setImage(imagenActualizar);
		btnActualizar.addListener(SWT.Selection, e->{
			if (getNavegador() == null) {
				setNavegador(null);
			}
			listenerSincroBBDD();
		});
		// Image is released together with the button.
		btnActualizar.addDisposeListener(e->btnActualizar.getImage().dispose());
		
		tb.pack();
		        


	}


	/**
	 * Sends request codes 24 and then 23 with no payload; navegador must already be set.
	 */
	public void listenerSincroBBDD() {

		navegador.getCliente().solicita((byte) 24,null);
		navegador.getCliente().solicita((byte) 23,null);
	}


	@Override
	public void setFocus() {

	}


	/**
	 * Obtiene el valor de una imagen de la ruta pasada como parametro.
	 * @param display = display en el que se crea la imagen.
	 * @param pathImg = ruta de la imagen.
	 * @return Image
	 */
	public Image getImage(Display display, String pathImg) {
		// Loads from the classpath; a missing resource makes image creation fail and the exception
		// is rethrown unchecked with the path.
		try {
			InputStream is = getClass().getResourceAsStream(pathImg);
			Image im=new Image(display, is);
			is.close();
			return im;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image with name ["+pathImg+"]", e);
		}
	}


	/**
	 * Setea en una lista de conectores.
	 * @param conRaw separado por "::"
	 */
	public void setConectores(String conRaw) {
		// Splits on "::" and skips blank parts without trimming the kept ones; e.g. "A::::B::"
		// adds A and B, while " C" would be kept with its space.
		String[] conectores=conRaw.split("::");
		for(String con:conectores) {
			if(con!=null && !con.trim().isEmpty()) {
				this.conectores.add(con);
			}			
		}
	}


	/**
	 * Inserta las propiedades de una BBDD en el arbol.
	 * Si ya existe, sustituye el valor.
	 * Sino crea un TreeItem nuevo.
	 * @param p
	 */
	public void setItemToBBDD(Properties p) {
		
		// Properties without "nombre" are ignored, as are the AlarmasDB and EventosDB groups
		// (case-insensitive); RegistroDB still passes.
		String nombre=p.getProperty("nombre");
		if(nombre==null)return;
		if(nombre.equalsIgnoreCase("AlarmasDB"))return;
		if(nombre.equalsIgnoreCase("EventosDB"))return;
		
		TreeItem t=getItemByNombre(nombre);
	
		if(t==null) {
			// "local" is appended last and every other new database is inserted first, so the most
			// recently added one is at the top.
			if(nombre .equals("local"))
				t=new TreeItem(tRaiz,0);
			else
				t=new TreeItem(tRaiz, 0, 0);
			t.setText(p.getProperty("nombre"));
		}
		else {
			// A refresh clears the change marker because the received values replace the edited
			// ones.
			t.setImage(1, null);
		}
		
		// Each visible key updates its existing child or creates one in alphabetical place;
		// children whose key is absent from p are left in the tree.
		for(Map.Entry<Object,Object> e:p.entrySet()) {
			String key=(String) e.getKey();
			if(noMostrarKey(key))continue;
			TreeItem tI=getItemPropiedadByNombre(key,t);
			if(tI==null || tI.isDisposed()) {
				int posicion=getPosicionInsertar(key,t);
				tI=new TreeItem(t, 0,posicion);
			}
			tI.setText(key);
			// Password value is never written into the tree, so it stays hidden until the user
			// toggles it.
			if(!key.equals("clave"))
				tI.setText(1,(String)e.getValue());
			
			ponIconoProp(tI);
		}
		
		// Missing "conectado" makes ponImagenDDBB fall into its catch and show the question-mark
		// image.
		ponImagenDDBB(t,p.getProperty("conectado"));		
		// Replaces the cached Properties, dropping any unsent edits held in the old object.
		propBBDD.put(nombre,p);
	
	}
	
	/**
	 * PONE LOS ICONOS DE LAS PROPIEDADES.
	 * @param tI=TREEITEM de la propiedad.
	 */
	private void ponIconoProp(TreeItem tI) {
		// Read-only fields get an eye icon and a grey value cell; editable ones a pencil and
		// white.
		if(noVisualizar(tI.getText(0))) {
			
			if (imgOjo==null)imgOjo=getImage(display,"/icons/spgn/png/OjoReal16x16.png");
			tI.setBackground(1,Colores.cGris03);
			tI.setImage(imgOjo);
			return;
		}
		
		if (imgLapiz==null)imgLapiz=getImage(display,"/icons/spgn/treeDispositivos/lapizSimple16x16.png");
		tI.setBackground(1,Colores.cBlanco);
		tI.setImage(imgLapiz);
		
	}


	/**
	 * PONE LA IMAGEN DE LA BASE DE DATOS.
	 * UNA IMAGEN SI ESTA CONECTADO
	 * UNA IMAGEN DISTINTA SI NO LO ESTA.
	 * @param t
	 * @param conectado si - no
	 */
	private void ponImagenDDBB(TreeItem t, String conectado) {
		try {
			// Only "si", ignoring case and surrounding spaces, counts as connected; any other
			// value shows the red cross image.
			if(!conectado.trim().equalsIgnoreCase("si")) {
				if (imgBBDDMal==null)imgBBDDMal=getImage(display,"/icons/spgn/treeBBDD/bbddAspa16x16.png");
				t.setBackground(0,Colores.cRojo);
				t.setImage(imgBBDDMal);
			}
			else {
				if (imgBBDD==null)imgBBDD=getImage(display,"/icons/spgn/treeBBDD/bbdd16x16.png");
				t.setBackground(0,Colores.cVerdeConectado);
				t.setImage(imgBBDD);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (imgInterrogante==null)imgInterrogante=getImage(display,"/icons/spgn/treeTag/interrogante16x16.png");
			t.setImage(imgInterrogante);
		}
	}


	/**
	 * Indica si el campo esta en la lista de campos que no se visualizaran.<br>
	 * <ul>
	 * <li>CONECTADO</li>
	 * <li>NOMBRE</li>
	 * </ul>
	 */
	private boolean noMostrarKey(String key) {
		// Comparison is exact and case-sensitive.
		boolean resultado=false;
		for(String campo:camposNoMostrar) {
			if(campo.equals(key))return true;
		}
		return resultado;
	}
	
	/**
	 * Indica si el campo se visualiza pero no se modifica.
	 */
	private boolean noVisualizar(String key) {
		for(String campo:camposVisualizar) {
			if(campo.equals(key))return true;
		}
		return false;
	}

	/**
	 * Devuelve la propiedad hija de parent con el nombre pasado como parametro.
	 * @param nombre
	 * @return 
	 * <li>TREEITEM si lo encuentra.
	 * <li>NULL si no lo encuentra. 
	 */
	private TreeItem getItemPropiedadByNombre(String nombre, TreeItem parent) {
		// Linear search on column 0 of the direct children; the first match wins.
		if(nombre==null || nombre.isEmpty())return null;
		for (int i=0;i<parent.getItemCount();i++) {
			TreeItem ti=parent.getItem(i);
			if (ti!=null && ti.getText(0).equals(nombre))return ti;
		}
		return null;
	}


	/**
	 * Devuelve el hijo de RAIZ con el nombre pasado como parametro.
	 * @param nombre
	 * @return 
	 * <li>TREEITEM si lo encuentra.
	 * <li>NULL si no lo encuentra. 
	 */
	private TreeItem getItemByNombre(String nombre) {
		if(nombre==null || nombre.isEmpty())return null;
		for (int i=0;i<tRaiz.getItemCount();i++) {
			TreeItem ti=tRaiz.getItem(i);
			if (ti!=null && ti.getText(0).equals(nombre))return ti;
		}
		return null;
	}


	/**
	 * Destruye todos los TreeItem hijos del TreeItem pasado como parametro.
	 * @param t
	 */
	private void disposePropiedades(TreeItem t) {
		if(t==null || t.isDisposed())return;
		// Disposing child 0 shifts the rest down, so the loop always removes index 0 until none
		// remain.
		while(t.getItemCount()>0) {
			t.getItem(0).dispose();
		}
	}


	/**
	 * Obtiene la posicion alfabetica para insertar el TreeItem.
	 * @param nombre
	 * @param parent
	 * @return 
	 * <li>int posicion en donde insertar.
	 * <li>numero de hijos si lo debe insertarse en última posición.
	 */
	private int getPosicionInsertar(String nombre,TreeItem parent) {
		// Returns the index of the first child whose text is greater, ignoring case; e.g. children
		// clave, host, puerto and key "driver" give 1. Equal names insert after the existing one.
		for(int i=0;i<parent.getItemCount();i++) {
			String actual=parent.getItem(i).getText();
			if(actual.compareToIgnoreCase(nombre)>0)return i;
		}
		return parent.getItemCount();
	}

	private void addListenerArbol() {
		// One TreeEditor is shared by every edit; each new setEditor call replaces the control it
		// tracks.
		final TreeEditor editor=new TreeEditor(treeBBDD);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		treeBBDD.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) { // Permite editar el valor.
				// Only left-button clicks on leaf property items open an editor; read-only and
				// hidden keys, the root and "local" are excluded.
				if (e.button != 1)return;

				if (treeBBDD.getSelectionCount()<=0)return;
				TreeItem item = treeBBDD.getSelection()[0];
				boolean alarma=isAlarma(item);
				boolean registro=isRegistro(item);
				boolean eventos=isEventos(item);

				if (item.getItemCount()>0)return; //SI TIENE HIJOS
				if (noMostrarKey(item.getText()))return;
				if (noVisualizar(item.getText()))return;
				if (item.getParentItem()==null)return; //ES LA ETIQUETA NO SE EDITA.
				if (item.getText().equals("local"))return; //ES LA ETIQUETA NO SE EDITA.

				// Connector choice is not offered inside the three group databases.
				if (item.getText().equals("tipo")){ //COMBO PARA CONECTORES.
					if(alarma || registro || eventos)return;
					String[] c=new String[conectores.size()];
					conectores.toArray(c);
					setEditorCombo(item, editor, c);
				}
				else if (item.getText().equals("registro")) { //CHECK VALOR SI O NO.
					if(alarma || eventos)return;
					setEditorCheck(editor, item, "true", "false");
				}
				else if (item.getText().equals("tiempoDatosHistoricos") || 
						item.getText().equals("tiempoDatosActuales")) { //SOLO VALORES NUMERICOS
					setEditorArbolText(item, editor, "^[1-9][0-9]*$");
				}
				else if (item.getText().equals("nombre")){ //PATRON NOMBRE
					if(alarma || registro || eventos)return;
					setEditorArbolText(item, editor, "^[A-Z]+[A-Za-z]*[0-9]*+$");
				}
				else if (item.getText().equals("descripcion")){ //SIN ::, %%, &, < NI >
					if(alarma || registro || eventos)return;
					// Rejects any "::" or "%%" sequence and any &, < or >; "a::b" fails, "a:b"
					// passes. "::" is the separator of the rename and save messages.
					setEditorArbolText(item, editor, "^(?!.*(::|%%))[^&<>]*$");
				}
				else if (item.getText().equals("puerto")){ //SOLO DIGITOS
					if(alarma || registro || eventos)return;
					setEditorArbolText(item, editor, "^\\d+$");
				}
				else { //SIN PATRON ESPECIAL
					if(alarma || registro || eventos)return;
					setEditorArbolText(item, editor, null);
				}
				
			}
		});
	}

	/**
	 * Muestra en el nivel 1 un check para true/false.
	 * @param editor
	 * @param item TREEITEM en donde pone el check.
	 * @param opcionSI
	 * @param opcionNO
	 */
	private void setEditorCheck(final TreeEditor editor, final TreeItem item, String opcionSI, String opcionNO) {
		// Focus loss, Return and Tab store opcionSI or opcionNO and mark the database as changed;
		// Shift+Tab stores without marking; Escape only closes the checkbox.
		final Button btn = new Button(treeBBDD,SWT.CHECK);
		btn.setBackground(Colores.cAzulCeleste);
		if(item.getText(1).trim().equals(opcionSI))btn.setSelection(true);
		else btn.setSelection(false);
		item.setForeground(1, Colores.cBlanco);
		Listener textListener = new Listener() {
			@Override
			public void handleEvent(Event e) {

				String valor=item.getText(1).trim();
				switch (e.type) {
					case SWT.FocusOut:
						if(btn.getSelection()) {
							item.setText(1, opcionSI);
						}else {
							item.setText(1, opcionNO);
						}
						valor=btn.getSelection()+"";
						btn.dispose();
						item.setForeground(1,Colores.cNegro);
						if(imgDistinto==null)imgDistinto=getImage(display,
								"/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						item.getParentItem().setImage(1,imgDistinto);
						
						e.doit=false;
						break;
					case SWT.Traverse:
						switch (e.detail) {
							case SWT.TRAVERSE_RETURN:
								if(btn.getSelection()) {
									item.setText(1, opcionSI);
								}else {
									item.setText(1, opcionNO);
								}
								valor=btn.getSelection()+"";
								btn.dispose();
								item.setForeground(1,Colores.cNegro);
								if(imgDistinto==null)imgDistinto=getImage(display,
										"/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
								item.getParentItem().setImage(1,imgDistinto);
								e.doit=false;
								break;
			
							case SWT.TRAVERSE_ESCAPE:
								valor=btn.getSelection()+"";
								btn.dispose();
								e.doit=false;
								return;
							case SWT.TRAVERSE_TAB_NEXT://IGUAL QUE RETURN
								if(btn.getSelection()) {
									item.setText(1, opcionSI);
								}else {
									item.setText(1, opcionNO);
								}
								valor=btn.getSelection()+"";
								btn.dispose();
								item.setForeground(1,Colores.cNegro);
								if(imgDistinto==null)imgDistinto=getImage(display,
									"/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
								item.getParentItem().setImage(1,imgDistinto);
								e.doit=false;
								break;
							case SWT.TRAVERSE_TAB_PREVIOUS://COMO RETURN PERO SIN MARCAR EL CAMBIO
								if(btn.getSelection()) {
									item.setText(1, opcionSI);
								}else {
									item.setText(1, opcionNO);
								}
								valor=btn.getSelection()+"";
								btn.dispose();
								item.setForeground(1,Colores.cNegro);
								e.doit=false;
								break;
						}
						break;
				}
				
				// Reached for every case except Escape; valor starts as the trimmed cell text, so
				// an unhandled traverse writes the current value back.
				Properties p=propBBDD.get(item.getParentItem().getText());
				if(p==null)return ;
				p.put(item.getText(), valor);

				
			}
		};
	
		btn.addListener(SWT.FocusOut, textListener);
		btn.addListener(SWT.Traverse, textListener);
		editor.setEditor(btn, item, 1);
		btn.setFocus();
		
		
	}

	protected void setEditorCombo(TreeItem item, TreeEditor editor,  String[] s) {
			// SWT.NONE leaves the combo editable, so a name outside the list can be typed. If the
			// current value is not in the list, index 0 is preselected.
			final Combo combo = new Combo(treeBBDD, SWT.NONE);
			combo.setBackground(Colores.cAzulCeleste);
			int seleccionado=0;
			for(int i=0;i<s.length;i++) {
				combo.add(s[i],i);
				if (s[i].equals(item.getText(1))) {
					seleccionado=i;
				}
			}
			combo.select(seleccionado);
			combo.setFocus();
			combo.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent event) {
					String valor=combo.getText();
					// Change marker is set only when the chosen text differs from the cell.
					if(!valor.equals(item.getText(1))) {
						if(imgDistinto==null)imgDistinto=getImage(display,
								"/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						item.getParentItem().setImage(1,imgDistinto);
					}
					item.setText(1, combo.getText());
					combo.dispose();

					Properties p=propBBDD.get(item.getParentItem().getText());
					p.put(item.getText(),valor);					
				}
			});
			combo.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent event) {
					switch (event.keyCode) {
						case SWT.CR: //ENTER
							String valor=combo.getText();
							if(!valor.equals(item.getText(1))) {
								if(imgDistinto==null)imgDistinto=getImage(display,
										"/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
								item.getParentItem().setImage(1,imgDistinto);
							}
							item.setText(1, combo.getText());
							Properties p=propBBDD.get(item.getParentItem().getText());
							p.put(item.getText(),valor);
						// Enter falls through to this case, so the combo is disposed after its
						// value is stored; Escape disposes it without storing.
						case SWT.ESC:
							combo.dispose();
							break;
					}
				}
			});
			editor.setEditor(combo, item, 1);


	}

	protected void setEditorArbolText(final TreeItem item, final TreeEditor editor, String patron) {
		final Text text = new Text(treeBBDD, SWT.NONE);
		text.setBackground(Colores.cAzulCeleste);
		text.setText(item.getText(1));
		text.selectAll();
		text.setFocus();
		editor.setEditor(text, item, 1);

		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				
				String valor=text.getText();
				

				// A value that fails the pattern closes the editor and leaves both cell and
				// Properties unchanged.
				if(patron!=null && !patron.isEmpty()) {
					if(!valor.matches(patron)) {
						if (!text.isDisposed())text.dispose();
						return;
					}
				}
				
				if(!valor.equals(item.getText(1))) {
					if(imgDistinto==null)imgDistinto=getImage(display,
							"/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
					item.getParentItem().setImage(1,imgDistinto);
				}
				item.setText(1, text.getText());
				
				text.dispose();
				
				Properties p=propBBDD.get(item.getParentItem().getText());
				if(p==null)return ;
				// A blank "clave" on focus loss is not stored, because a hidden password cell is
				// empty and leaving it must not wipe the stored password.
				if(!item.getText().equals("clave")) {
					p.put(item.getText(), valor);
				}
				else {
					if(!valor.isBlank() && !valor.isEmpty())
						p.put(item.getText(), valor);
				}

			}
		});
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				switch (event.keyCode) {
					case SWT.CR: //ENTER

						String valor=text.getText();
						if(patron!=null && !patron.isEmpty()) {
							if(!valor.matches(patron)) {
								if (!text.isDisposed())text.dispose();
								return;
							}
						}
						
						if(!valor.equals(item.getText(1))) {
							if(imgDistinto==null)imgDistinto=getImage(display,
									"/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
							item.getParentItem().setImage(1,imgDistinto);
						}
						item.setText(1, text.getText());

						text.dispose();

						Properties p=propBBDD.get(item.getParentItem().getText());
						p.put(item.getText(),valor);
						break;
					case SWT.ESC:
						text.dispose();
						break;
				}
			}
		});
		// Live check on each edit: empty turns red; a match turns white; a mismatch removes the
		// character before the caret position read at the start of the event and retests the
		// shorter text, e.g. pattern "^\\d+$", "12a" with caret 3 becomes "12". For "nombre" the
		// test uses a copy with an uppercased first letter.
		text.addListener(SWT.Modify, e->{
			Point cursor=text.getSelection();
			if(text.getText().length()==0)text.setBackground(Colores.cRojo);
			while(text.getText().length()>=1) {
				String valor=text.getText();

				if(item.getText().equals("nombre"))
					valor=     valor.substring(0, 1).toUpperCase() 
							+valor.substring(1,valor.length());

				if(patron==null || patron.isEmpty()) {
					break;
				}

				if(valor.matches(patron)) {
					text.setBackground(Colores.cBlanco);
					break;
				}
				else {
					text.setBackground(Colores.cRojo);
					if(valor.length()>0) {
						if(cursor.x<=0)break;
						String txtACopiar=valor.substring(0, cursor.x-1);
						if(cursor.x<valor.length()) {
							txtACopiar+=valor.substring(cursor.x);
						}
						text.setText(txtACopiar);
						if(cursor.x<text.getText().length()) {
							text.setSelection(cursor.x-1);
						}
						else
							text.setSelection(text.getText().length());
					}
					else {
						text.setText("");
					}
				}
			}
		});
	}
	
	/**
	 * Input validator that accepts empty or blank text without a message and otherwise requires
	 * the "nombre" pattern, returning "Nombre no admitido" on failure.
	 */
	class ValNombre implements IInputValidator{
		@Override
		public String isValid(String newText) {
			if(newText.isEmpty() || newText.isBlank())return null;
			if(!newText.matches(UtilBBDD.getPatron("nombre"))) {
				return "Nombre no admitido";
			}
			return null;
		}
		
	}


}
