/*
 * Shows timer definitions under a fixed root item in a two-column tree, lets the user edit their
 * property values in place, and sends create, delete, save and list requests through the
 * navigator's client. setItemToTimer adds or refreshes a timer's rows from a Properties object and
 * keeps that same object in propTimer under the timer's name. The in-place editors write changed
 * values back into that object and put a marker image in column 1 of the timer item. Saving a
 * timer serialises its stored Properties. Each request disables the tree until
 * setEnableControl(true) is called from outside. setNavegador must run before any menu or toolbar
 * action, because they all read navegador.
 */
package velvalix.editors.temporizadores;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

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

import spgn.pgn.util.csv.TagCSV;
import spgn.pgn.opc.tag.serverssh.UtilSSH;

import velvalix.colores.Colores;
import velvalix.view.VistaNavegador;

public class EditorTemporizador extends EditorPart{

	/**
	 * Keys skipped when building property rows and ignored by the mouse editor; "nombre" is
	 * already the text of the timer item itself.
	 */
	String[] camposNoMostrar= new String[]{"nombre","milisegundos"};
	/**
	 * Keys listed here get the eye icon and grey background and are not opened by the mouse
	 * editor. It is empty, so every shown key gets the pencil icon and is editable.
	 */
	String[] camposVisualizar=new String[]{};
	/**
	 * Maps a timer name to its last received Properties; the tree editors change these objects in
	 * place and listenerModificaTimer serialises them.
	 */
	private Hashtable<String, Properties> propTimer = new Hashtable<String, Properties>();
	/**
	 * Gives the connection state and the client used for every request; null until setNavegador is
	 * called.
	 */
	private VistaNavegador navegador;
	private Composite parent;
	private Display display;
	private Composite compGen;
	private Tree treeTimer;
	/**
	 * Root "Red" item: its direct children are timers, and their children are property rows with
	 * the key in column 0 and the value in column 1.
	 */
	private TreeItem tRaiz;
	private ToolBar tb;
	private Color colorFondoBBDD;
	private ToolItem btnActualizar;
	private Image imgDir;
	private Image imagenActualizar;
	private Image imgOjo;
	private Image imgLapiz;
	private Image imgTimer;
	/**
	 * Shared "value changed" image that the editors place in column 1 of a timer item;
	 * setItemToTimer clears it when that timer is refreshed.
	 */
	protected Image imgDistinto;
	/**
	 * Popup menu whose three items are disposed and recreated rather than enabled or disabled.
	 */
	private Menu menu;
	private MenuItem modificar;
	private MenuItem creaTimer;
	private MenuItem eliminaTimer;

	@Override
	public void dispose() {
		if(this.imgDir!= null){
			if( !this.imgDir.isDisposed()){
				this.imgDir.dispose();
			}
		}
		if(this.imagenActualizar!=null){
			if( !this.imagenActualizar.isDisposed()){
				this.imagenActualizar.dispose();
			}
		}
		if(this.imgOjo!=null){
			if( !this.imgOjo.isDisposed()){
				this.imgOjo.dispose();
			}
		}
		if(this.imgLapiz!=null){
			if( !this.imgLapiz.isDisposed()){
				this.imgLapiz.dispose();
			}
		}
		if(this.imgTimer!=null){
			if( !this.imgTimer.isDisposed()){
				this.imgTimer.dispose();
			}
		}
		if(this.imgDistinto!=null){
			if( !this.imgDistinto.isDisposed()){
				this.imgDistinto.dispose();
			}
		}
		super.dispose();
	}
	
	/**
	 * Nothing is saved through the workbench. Changes go to the server per timer from the popup
	 * menu, which is why the part never reports dirty.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {}

	@Override
	public void doSaveAs() {}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isDirty() {return false;}

	@Override
	public boolean isSaveAsAllowed() {return false;}

	
	@Override
	public void createPartControl(final Composite parent) {
		this.parent = parent;
		parent.setLayout(null);
		this.display = parent.getDisplay();
		this.compGen = new Composite(this.parent, SWT.NONE);
		this.compGen.setLayout(new FillLayout(SWT.VERTICAL));
		
		this.treeTimer = new Tree(compGen,SWT.BORDER);
		this.treeTimer.setHeaderVisible(true);
		GridData datosTabla= new GridData();
		datosTabla.grabExcessVerticalSpace=true;
		datosTabla.minimumHeight = 500;
		this.treeTimer.setLayoutData(datosTabla);
		
		TreeColumn columnaNombre= new TreeColumn(this.treeTimer, SWT.LEFT);
		columnaNombre.setWidth(200);
		columnaNombre.setResizable(true);
		// Column 0 holds timer and property names; column 1 holds values and, on timer items, the
		// changed marker.
		columnaNombre.setText("");
		
		TreeColumn columnaValor= new TreeColumn(this.treeTimer, SWT.LEFT);
		columnaValor.setWidth(500);
		columnaValor.setResizable(true);
		columnaValor.setText("Valor");
		this.treeTimer.setHeaderBackground(Colores.cAzulCeleste);
		this.tRaiz = new TreeItem(this.treeTimer, SWT.NULL);
		this.tRaiz.setText("Red");
		if(this.imgDir==null){
			this.imgDir = getImage(this.display, "/icons/spgn/treeTimer/Arena0116x16.png");
		}
		this.tRaiz.setImage(this.imgDir);

		createToolBar(parent);
		createMenus(parent);
		
		parent.addListener(SWT.Resize, e->{
				// Example: an 800x600 parent gives the toolbar (0,0,800,25) and the tree area
				// (0,25,800,575).
				this.compGen.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height-25);
				this.tb.setBounds(0, 0, parent.getBounds().width, 25);
			});
		addListenerArbol();
	}
	
	private void msgNoConectado() {
		MessageBox mb = new MessageBox(this.parent.getShell(), SWT.NONE);
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();
	}
	
	private void createMenus(Composite composite) {
		// All three items start out present. menuShown removes the ones that do not fit the
		// selection, and menuHidden recreates them so the next showing starts complete.
		this.menu= new Menu(this.treeTimer.getShell(),SWT.POP_UP);
		setEnableModificar(true);
		setEnableEliminaTimer(true);
		setEnableCreaTimer(true);
		this.treeTimer.setMenu(this.menu);
		this.menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// activa cosas 
				if( !EditorTemporizador.this.navegador.getRaizLocal().isConectado()){
					setEnableModificar(false);
					setEnableEliminaTimer(false);
					setEnableCreaTimer(false);
					return;
				}
				if(EditorTemporizador.this.treeTimer.getSelectionCount()<=0){
					return;		// no hay nada seleccionado
				}
				// Only the first selected item decides. Create is kept only on the root, delete
				// only on direct children of the root, and save only on items with a column-1
				// image, which an edit places on the timer item.
				TreeItem ti=EditorTemporizador.this.treeTimer.getSelection()[0];
				if(!ti.equals(EditorTemporizador.this.tRaiz)){
					setEnableCreaTimer(false);
				}
				if(ti.getParentItem()==null || !ti.getParentItem().equals(EditorTemporizador.this.tRaiz)){
					setEnableEliminaTimer(false);
				}
				if(ti.getImage(1)==null){
					setEnableModificar(false);
				}
			}

			@Override
			public void menuHidden(MenuEvent e) {
				// Recreated items are appended at the end, except "GUARDAR CAMBIOS", which
				// setEnableModificar always inserts at index 0.
				setEnableModificar(true);
				setEnableEliminaTimer(true);
				setEnableCreaTimer(true);
			}
		});
	}

	private void setEnableCreaTimer(boolean enable) {
		// Enabling adds a new item only when none is alive, so repeated calls never create
		// duplicates; disabling disposes the item so it disappears from the menu.
		if(enable){
			if(this.creaTimer==null || this.creaTimer.isDisposed()){
				this.creaTimer=new MenuItem(this.menu,SWT.PUSH,this.menu.getItemCount());
				this.creaTimer.setText("CREAR TIMER");
				this.creaTimer.addListener(SWT.Selection, e-> listenerCreaTimer());
			}
		}else{
			if(this.creaTimer!=null && !this.creaTimer.isDisposed()){
				this.creaTimer.dispose();
			}
		}
	}

	private void listenerCreaTimer() {
		// The name must match the first pattern in TagCSV.patrones. A valid name is sent as bytes
		// in the platform default charset, and the tree is disabled until the reply handling
		// re-enables it.
		InputDialog dlg=new InputDialog(this.parent.getShell(),"CREAR NUEVO ", "ESCRIBE EL NOMBRE DEL NUEVO TEMPORIZADOR", "", new vNombreTimer());
		int valor=dlg.open();
		// 0 is the JFace OK code; cancelling skips everything.
		if(valor==0){
			if(dlg.getValue().isEmpty()){
				return;
			}
			String nombre=dlg.getValue();
			if( nombre.matches(TagCSV.patrones[0])){
				this.navegador.getCliente().solicita(UtilSSH.opeCreaTimer, dlg.getValue().getBytes());
				setEnableControl(false);
			}else{
				MessageBox b=new MessageBox(this.parent.getShell(),SWT.ICON_INFORMATION);
				b.setText("NOMBRE NO VALIDO");
				b.setMessage("El nombre debe de empezar con mayusculas\n\r solo usar caracteres "+"\n\r"
						+"y si quieres puede terminar en números");
				b.open();
			}
		}
	}

	private void setEnableEliminaTimer(boolean enable) {
		if(enable){
			if(this.eliminaTimer==null || this.eliminaTimer.isDisposed()){
				this.eliminaTimer=new MenuItem(this.menu,SWT.PUSH,this.menu.getItemCount());
				this.eliminaTimer.setText("ELIMINAR");
				this.eliminaTimer.addListener(SWT.Selection, e->listenerEliminaTimer());
			}
		}else{
			if(this.eliminaTimer!=null && !this.eliminaTimer.isDisposed()){
				this.eliminaTimer.dispose();
			}	
		}
	}

	private void listenerEliminaTimer() {
		// Only a direct child of the root is a timer. After confirmation the delete request is
		// sent, and the item and its rows are removed locally at once without waiting for a reply.
		if(this.treeTimer.getSelectionCount()<=0){
			return;
		}
		TreeItem t=this.treeTimer.getSelection()[0];
		if(!t.getParentItem().equals(this.tRaiz)){
			return;	// no es timer
		}
		MessageBox mb=new MessageBox(this.parent.getShell(), SWT.YES|SWT.NO);
		mb.setMessage("QUIERES ELIMINAR EL TIMER  ("+t.getText()+")");
		int opcion=mb.open();
		if(opcion!=SWT.YES)return;
		
		this.navegador.getCliente().solicita(UtilSSH.opeEliminaTimer, t.getText().getBytes());
		setEnableControl(false);
		disposePropiedades(t);
		t.dispose();
	}

	private void disposePropiedades(TreeItem t) {
		if(t==null || t.isDisposed())return;	// todo ya esta disposed
		// Always removes item 0 because disposing shifts the remaining children down; a forward
		// index would skip every other row.
		while(t.getItemCount()>0){
			t.getItem(0).dispose();
		}
	}

	private void setEnableModificar(boolean enable) {
		// Inserted at index 0 so "GUARDAR CAMBIOS" heads the menu.
		if(enable){
			if(this.modificar==null || this.modificar.isDisposed()){
				this.modificar=new MenuItem(this.menu,SWT.PUSH,0);
				this.modificar.setText("GUARDAR CAMBIOS");
				this.modificar.addListener(SWT.Selection, e->listenerModificaTimer());
			}
		}else{
			if(this.modificar!=null && !this.modificar.isDisposed()){
				this.modificar.dispose();
			}
		};
	}

	private void listenerModificaTimer() {
		// The payload is the name, "::" and the text form of the stored Properties. For timer "T1"
		// it is "T1::" followed by the comment and timestamp lines that Properties.store writes,
		// then lines such as "habilitado=si".
		if(this.treeTimer.getSelectionCount()<=0) return;
		TreeItem ti=this.treeTimer.getSelection()[0];
		Properties p=this.propTimer.get(ti.getText());
		String nombre=ti.getText();
		String datos=getStringDeProperties(p);
		this.navegador.getCliente().solicita(UtilSSH.opeModificaTimer, (nombre+"::"+datos).getBytes());
		setEnableControl(false);
	}

	private String getStringDeProperties(Properties p) {
		// StringWriter does not do real I/O, so the null return follows only if store itself
		// throws.
		try (StringWriter sw = new StringWriter();){
			p.store(sw,"");
			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return  null;
	}

	private void createToolBar(Composite composite) {
		// The toolbar sits on the parent, not on compGen, so the resize listener can place it
		// above the tree.
		this.tb= new ToolBar(this.parent, SWT.BORDER);
		this.tb.setLayout(new FillLayout());
		this.tb.setBackground(this.colorFondoBBDD);

		this.btnActualizar =new ToolItem(this.tb, SWT.PUSH | SWT.FLAT);
		if(this.imagenActualizar==null){
			this.imagenActualizar=getImage(this.display,"/icons/spgn/png/actualizarRojo.png16x16.png");
		}
		this.btnActualizar.setToolTipText("REFRESCAR");
		this.btnActualizar.setImage(this.imagenActualizar);
		this.btnActualizar.addListener(SWT.Selection, e->{
					if(!this.navegador.isConected()){
						msgNoConectado();
						return;
					}
					listenerSincroTimer();
			});
		// The dispose listener releases the refresh image together with the button; dispose()
		// checks isDisposed first, so it does not release that image a second time.
		this.btnActualizar.addDisposeListener(e-> this.btnActualizar.getImage().dispose());
		this.tb.pack();
	}

	public Image getImage(Display display, String pathImg) {
		// Loads a classpath resource. A missing resource gives a null stream, which makes the
		// Image constructor fail; that failure and any other are rethrown as a RuntimeException
		// that names the path.
		Image im;
		try {
			InputStream is = this.getClass().getResourceAsStream(pathImg);
			im = new Image(display, is);
			is.close();
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image with name [" + pathImg + "]", e);
		}
		return im;
	}

	private void listenerSincroTimer() {
		// Sends a list request with no payload, and only while connected.
		if(!this.navegador.isConected()) return;
		this.navegador.getCliente().solicita(UtilSSH.opeListaTimer, null);
	}
	private VistaNavegador getNavegador() {
		return this.navegador;
	}
	@Override
	public void setFocus() {}

	public void setNavegador(VistaNavegador vistaNavegador) {
		this.navegador=vistaNavegador;
	}

	public void setEnableControl(boolean b) {
		// Every request calls this with false; the caller must call it again with true.
		this.treeTimer.setEnabled(b);
	}

	public void setItemToTimer(Properties p){
		// Looks up the timer by name, or inserts a new item in alphabetical position. An existing
		// item has its changed marker cleared because the incoming values replace local edits.
		// After the standard rows are ensured, each key except the hidden ones updates its row or
		// appends a new one. Finally p replaces the stored object, so later edits change p itself.
		String nombre=p.getProperty("nombre");
		TreeItem t=getItemByNombre(nombre);// busca item
		if(t==null){
			int pos=getPosicionInsertar(nombre, this.tRaiz);
			t=new TreeItem(this.tRaiz, SWT.NONE, pos);
			t.setText(p.getProperty("nombre"));
			if(this.imgTimer==null){
				this.imgTimer=getImage(this.display,"/icons/spgn/treeTimer/temporizador16x16.png");
			}
			t.setImage(this.imgTimer);
		}else{
			t.setImage(1,null); // quita imagen de cambio a la derecha de nombre
		}
		ponPropidedades(t);
			for(Map.Entry<Object, Object> e: p.entrySet()){
				String key=(String)e.getKey();
				if(noMostrarKey(key))continue;
				TreeItem tI=getItemPropiedadByNombre(key,t);
				if(tI==null || tI.isDisposed()){
					tI = new TreeItem(t,SWT.NONE);
				}
				tI.setText(key);
				tI.setText(1, (String)e.getValue());
				ponIconoProp(tI);
			}
			this.propTimer.put(nombre,p);
		
	}
	private int getPosicionInsertar(String nombre, TreeItem parent) {
		// Returns the index of the first child whose name is greater, ignoring case, or the child
		// count to append. Example: with children "Alfa" and "Gamma", inserting "beta" returns 1.
		for(int i=0;i<parent.getItemCount();i++){
			String actual=parent.getItem(i).getText();
			if(actual.compareToIgnoreCase(nombre)>0){
				return i;
			}
		}
		return parent.getItemCount();
	}
	
	private void ponPropidedades(TreeItem t) {
		// Creates these five rows, in this order and only where missing, so a new timer shows them
		// even when p lacks a key. A row created here keeps an empty column 1 until a value
		// arrives.
		String[] propiedades=new String[]{"habilitado","hiloUnico","segundos","minutos","horas"};
		for(String propiedad: propiedades){
			if(getItemPropiedadByNombre(propiedad, t)==null){
				TreeItem ti=new TreeItem(t, SWT.NONE);
				ti.setText(propiedad);
			}
		}
	}

	private void ponIconoProp(TreeItem tI) {
		// A key in camposVisualizar gets the eye icon on a grey value cell; any other key gets the
		// pencil on a white value cell.
		for(String campo: this.camposVisualizar){
			if(campo.equals(tI.getText(0))){
				if(this.imgOjo==null){
					this.imgOjo=getImage(this.display,"/icons/spgn/png/OjoReal16x16.png");
				}
				tI.setBackground(1,Colores.cGris03);
				tI.setImage(this.imgOjo);
				return;
			}
		}
		if(this.imgLapiz==null){
			this.imgLapiz=getImage(this.display,"/icons/spgn/treeDispositivos/lapizSimple16x16.png");
		}
		tI.setBackground(1, Colores.cBlanco);
		tI.setImage(this.imgLapiz);
	}

	private TreeItem getItemPropiedadByNombre(String nombre,TreeItem parent) {
		// Returns the first child whose column 0 equals the name; a null or empty name gives null.
		if(nombre==null || nombre.isEmpty())
			return null;
		for(int i=0;i<parent.getItemCount();i++){
			TreeItem ti=parent.getItem(i);
			if(ti!=null){
				if(ti.getText(0).equals(nombre))
					return ti;
			}
		}
		return null;
	}

	private TreeItem getItemByNombre(String nombre) {
		// Same lookup as getItemPropiedadByNombre, restricted to the timers under the root.
		if(nombre==null || nombre.isEmpty()) return null;
		for(int i=0;i<this.tRaiz.getItemCount();i++){
			TreeItem ti=this.tRaiz.getItem(i);
			if(ti!=null){
				if(ti.getText(0).equals(nombre))
					return ti;
			}
		}
		return null;
	}

	private boolean noMostrarKey(String key) {
		// True for keys in camposNoMostrar.
		boolean resultado=false;
		for(String campo: this.camposNoMostrar){
			if(campo.equals(key))return true;
		}
		return(resultado);
	}
	private boolean noVisualizar(String key) {
		// True for the read-only keys in camposVisualizar.
		for(String campo: this.camposVisualizar){
			if(campo.equals(key))return true;
		}
		return(false);
	}

	private void addListenerArbol() {
		// One TreeEditor is reused for every edit. A mouse down on a property row opens an editor
		// in column 1, chosen by the row's key.
		final TreeEditor editor = new TreeEditor(this.treeTimer);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		this.treeTimer.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				if(EditorTemporizador.this.treeTimer.getSelectionCount()<=0) return;
				final TreeItem item = EditorTemporizador.this.treeTimer.getSelection()[0];
				// Timer items always have children, because ponPropidedades adds five rows, so
				// only property rows and an empty root get past this check; the root then stops at
				// the parent check.
				if(item.getItemCount()>0)return;	// tiene sub items
				if(noMostrarKey(item.getText()))	return;
				if(noVisualizar(item.getText()))		return;
				if(item.getParentItem()==null)	return;	// no es nombre de propiedad
				
				if(item.getText().equals("habilitado") || item.getText().equals("hiloUnico")){
					setEditorCheck(editor,item,"si","no");
				}else if(item.getText().equals("segundos") || item.getText().equals("minutos")){
					// With String.matches the whole value must fit. Seconds and minutes accept
					// "7", "07" or "59" but reject "60" or "123"; other keys, such as "horas",
					// take any digits.
					setEditorArbolText(item,editor,"^[0-5]?[0-9]{1}");
				}else{
					setEditorArbolText(item,editor,"^\\d+$");
				}
			}
		});
	}

	private void setEditorCombo(final TreeItem item, final TreeEditor editor, String[] s) {
		// Preselects the entry equal to the current value, or the first entry if none matches.
		final Combo combo= new Combo(this.treeTimer,SWT.NONE);
		int seleccionado=0;
		for(int i=0;i<s.length;i++){
			combo.add(s[i], i);
			if(s[i].equals(item.getText(1))){
				seleccionado=i;
			}
		}
		combo.select(seleccionado);
		combo.setFocus();
		combo.addFocusListener(new FocusAdapter() {
			private Image imgDistinto;
			public void focusLost(FocusEvent event) {
				String valor=combo.getText();
				// The comparison runs before column 1 is overwritten; otherwise the changed marker
				// could never be set.
				if(!valor.equals(item.getText(1))){//el valor ha cambiado pongo en el padre
					if (this.imgDistinto == null) {
						this.imgDistinto = EditorTemporizador.this.getImage(display,"/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
					}
					item.getParentItem().setImage(1,this.imgDistinto);
				}

				item.setText(1, combo.getText());
				combo.dispose();
				Properties p=EditorTemporizador.this.propTimer.get(item.getParentItem().getText());
				p.put(item.getText(), valor);
			}
		});
		combo.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				switch (event.keyCode) {
				// Return commits the same way focus loss does; Escape closes the combo without
				// writing.
				case SWT.CR:
					String valor=combo.getText();
					if(!valor.equals(item.getText(1))){	//pongo pulgar abajo rojo
						if (EditorTemporizador.this.imgDistinto == null) {
							EditorTemporizador.this.imgDistinto = EditorTemporizador.this.getImage(display,"/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						}
						item.getParentItem().setImage(1,EditorTemporizador.this.imgDistinto);
					}

					item.setText(1, combo.getText());
					
					//obtener propidades del padre
					Properties p=EditorTemporizador.this.propTimer.get(item.getParentItem().getText());
					p.put(item.getText(), valor);
					
				case SWT.ESC:
					combo.dispose();
					break;
				default:
					break;
				}
			}
		});
		editor.setEditor(combo,item, 1);
	}

	private void setEditorCheck(final TreeEditor editor, final TreeItem item, final String opcionSI, final String opcionNO) {

		final Button btn=new Button(this.treeTimer,SWT.CHECK);
		// The box starts checked only when the trimmed value equals opcionSI.
		if(item.getText(1).trim().equals(opcionSI)){
			btn.setSelection(true);
		}else{
			btn.setSelection(false);
		}
		// The value text turns white while the box is shown, and every exit path turns it back to
		// black.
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
					case SWT.TRAVERSE_RETURN:	//salir con cambio
						ponValor(btn, item);
						btn.dispose();
						item.setForeground(1, Colores.cNegro);
						// doit=false keeps Return and Escape from also traversing out of the tree.
						e.doit = false;
						break;
					case SWT.TRAVERSE_ESCAPE: //salir sin cambio
						btn.dispose();
						e.doit = false;
						item.setForeground(1, Colores.cNegro);
						break;
					default:
						break;
					}
					break;
				}				
			}	
			private void ponValor(final Button btn,final TreeItem item) {
				// Acts only when the value really changes: it marks the timer, sets the row's data
				// to true, writes the new text, and updates the stored Properties only if the
				// timer has an entry.
				if (btn.getSelection()){
					if(!item.getText(1).equals(opcionSI)){
						if (EditorTemporizador.this.imgDistinto == null) {
							EditorTemporizador.this.imgDistinto = EditorTemporizador.this.getImage(display,"/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						}
						item.getParentItem().setImage(1,EditorTemporizador.this.imgDistinto);
						item.setData(true);
						item.setText(1,opcionSI);
						Properties p=EditorTemporizador.this.propTimer.get(item.getParentItem().getText());
						//obtener propidades del padre
						if(p==null)return;
						p.put(item.getText(), opcionSI);
					}

				}else{		// check false	ponemos no
					if (!item.getText(1).equals(opcionNO)){
						if (EditorTemporizador.this.imgDistinto == null) {
							EditorTemporizador.this.imgDistinto = EditorTemporizador.this.getImage(display,"/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						}
						item.getParentItem().setImage(1,EditorTemporizador.this.imgDistinto);
						item.setData(true);
						item.setText(1,opcionNO);
						Properties p=EditorTemporizador.this.propTimer.get(item.getParentItem().getText());
						//obtener propidades del padre
						if(p==null)return;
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

	protected void setEditorArbolText(final TreeItem item, final TreeEditor editor, final String patron) {
		// Starts with the current value fully selected so typing replaces it.
		final Text text = new Text(this.treeTimer,SWT.NONE);
		text.setText(item.getText(1));
		
		text.selectAll();
		text.setFocus();
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				
				String valor=text.getText();

				// A null or empty pattern accepts any value.
				if(patron!=null && !patron.isEmpty()){
					if( !valor.matches(patron)){
						// A non-matching value leaves the Text open and the row unchanged.
						return;
					}
				}
				
				if(!valor.equals(item.getText(1))){	// si cambia el valo 
					if (EditorTemporizador.this.imgDistinto == null) {
						EditorTemporizador.this.imgDistinto = EditorTemporizador.this.getImage(display,"/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
					}
					item.getParentItem().setImage(1,EditorTemporizador.this.imgDistinto);
				}

				item.setText(1, text.getText());
				text.dispose();
				//obtener propidades del padre
				Properties p=EditorTemporizador.this.propTimer.get(item.getParentItem().getText());
				if(p==null)	return;
				p.put(item.getText(), valor);
			}
		});
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				switch (event.keyCode) {
				case SWT.CR:
					String valor=text.getText();

					if(patron!=null && !patron.isEmpty()){
						// As on focus loss, a non-matching value keeps the editor open.
						if( !valor.matches(patron)){
							return;
						}
					}
					if(!valor.equals(item.getText(1))){	// si cambia el valor pongo pulgar hacia abajo
						if (EditorTemporizador.this.imgDistinto == null) {
							EditorTemporizador.this.imgDistinto = EditorTemporizador.this.getImage(display,"/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						}
						item.getParentItem().setImage(1,EditorTemporizador.this.imgDistinto);
					}

					item.setText(1, text.getText());
					text.dispose();
					
					//obtener propidades del padre
					Properties p=EditorTemporizador.this.propTimer.get(item.getParentItem().getText());
					p.put(item.getText(), valor);
				case SWT.ESC:
					text.dispose();
					break;
				default:
					break;
				}
			}
		});
		editor.setEditor(text, item, 1);
		text.addListener(SWT.KeyUp, e->{
			// An empty field is shown red.
			if(text.getText().length()==0){
				text.setBackground(Colores.cRojo);
			}
			// After each key the first character is upper-cased, then the last character is
			// dropped until the text matches or is empty. Example with "^\\d+$": "12a" fails and
			// turns red, becomes "12", matches, turns white and the caret moves to the end. A
			// single letter "a" becomes "A", fails, and is cleared, leaving a red empty field.
			while(text.getText().length() >=1){
				String valor=text.getText();
				valor=valor.substring(0,1).toUpperCase()+valor.substring(1,valor.length());

				if(patron !=null && !patron.isEmpty()){
					if(valor.matches(patron)){	// coincide con el patron
						text.setBackground(Colores.cBlanco);
						text.setText(valor);
						text.setSelection(text.getText().length());
						break;
					}else{	 // no existe el patron
						text.setBackground(Colores.cRojo);
						if(valor.length() <=0){
							text.setText("");
							break;
						}
						text.setText(valor.substring(0,valor.length()-1));
					}
				}else{
					break;
				}
			}
		});		
	}
}
