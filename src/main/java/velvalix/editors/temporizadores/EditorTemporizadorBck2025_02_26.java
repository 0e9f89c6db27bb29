/*
 * Shows timers as a two-column tree under one root item, lets the user edit their properties
 * inline, and sends create, save, delete and refresh requests through the navigator's client.
 * Timer data arrives as Properties through setItemToTimer, which builds or updates a timer row and
 * its property rows and keeps the Properties object in propTimer under the timer name. The inline
 * editors write changed values into both the tree and that same Properties object and put a marker
 * image on the timer row; the save action then serializes the stored Properties and sends them.
 * The popup menu's three actions are disposed and recreated each time it opens and closes, to
 * match the selection. setNavegador must be called before the menu or toolbar is used, and each
 * request except refresh disables the tree until setEnableControl(true) is called.
 */
package velvalix.editors.temporizadores;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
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

import velvalix.colores.Colores;
import velvalix.view.VistaNavegador;

/**
 * Editor part with no save support of its own: isDirty is always false and doSave does nothing, so
 * edits leave the editor only through the requests sent from the menu.
 */
public class EditorTemporizadorBck2025_02_26 extends EditorPart {
	
	/**
	 * Property keys never shown as child rows and never opened for editing; nombre already labels
	 * the timer row itself.
	 */
	String[] camposNoMostrar = {"nombre",
			"milisegundos", 
			}; 
	
	/**
	 * Keys listed here would get the eye icon and grey background and would be skipped by the
	 * inline editors; because the array is empty, every property gets the pencil icon and is
	 * editable.
	 */
	String[] camposVisualizar = {
	}; 
	
	/**
	 * Last Properties received per timer name; the inline editors change these objects in place
	 * and the save action serializes them.
	 */
	private Hashtable<String,Properties>propTimer = new Hashtable<String, Properties>();
	private VistaNavegador navegador;
	private Composite parent;
	private Display display;
	private Composite compGen;
	private Tree treeTimer;
	private TreeItem tRaiz;
	private ToolBar tb;
	private Color colorFondoBBDD;
	private ToolItem btnActualizar;
	private Image imgDir;
	private Image imagenActualizar;
	private Image imgOjo;
	private Image imgLapiz;
	private Image imgTimer;
	protected Image imgDistinto;
	/**
	 * The popup menu items are disposed and recreated on each show and hide, so these fields may
	 * hold disposed widgets and are checked with isDisposed before reuse.
	 */
	private Menu menu;
	private MenuItem modificar;
	private MenuItem creaTimer;
	private MenuItem eliminaTimer;
	
	/*
	 * Libera manualmente las imagenes que estoy usando
	 * @see org.eclipse.ui.part.EditorPart#dispose()
	 */
	public void dispose() {
		// Images are created lazily, so any of them may still be null; the isDisposed checks
		// matter because imagenActualizar is also disposed by the refresh button's dispose
		// listener.
		if (imgDir !=null && !imgDir.isDisposed()) {
			imgDir.dispose();
		}
		if (imagenActualizar !=null && !imagenActualizar.isDisposed()) {
			imagenActualizar.dispose();
		}
		if (imgOjo !=null &&!imgOjo.isDisposed()) {
			imgOjo.dispose();
		}
		if (imgLapiz !=null &&!imgLapiz.isDisposed()) {
			imgLapiz.dispose();
		}
		if (imgTimer !=null &&!imgTimer.isDisposed()) {
			imgTimer.dispose();
		}
		if (imgDistinto !=null &&!imgDistinto.isDisposed()) {
			imgDistinto.dispose();
		}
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
		// Only records site and input; the input is not inspected, and the tree is filled later
		// through setItemToTimer.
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
		this.parent =parent;
		// With a null layout, child bounds come only from the resize listener below.
		parent.setLayout(null);
		display = parent.getDisplay();
		compGen = new Composite(parent,SWT.NONE);
		compGen.setLayout(new FillLayout(SWT.VERTICAL));
		treeTimer = new Tree(compGen,SWT.BORDER);
		treeTimer.setHeaderVisible(true);
		
		GridData gridTree = new GridData();
		gridTree.grabExcessVerticalSpace = true;
		gridTree.minimumHeight = 500;
		treeTimer.setLayoutData(gridTree);
		
		
		// Column 0 holds timer and property names; column 1 holds their values and the
		// change-marker image.
		TreeColumn columnaNombre = new TreeColumn(treeTimer,SWT.LEFT);
		columnaNombre.setWidth(200);
		columnaNombre.setResizable(true);
		columnaNombre.setText("");
		
		TreeColumn columnaValor = new TreeColumn(treeTimer,SWT.LEFT);
		columnaValor.setWidth(500);
		columnaValor.setResizable(true);
		columnaValor.setText("Valor");
		
		// Single root item; every timer row is inserted as its direct child, and several checks
		// compare against tRaiz to tell timer rows from property rows.
		tRaiz = new TreeItem(treeTimer, SWT.NONE);
		tRaiz.setText("Red");
		if (imgDir ==null) {
			imgDir = getImage(display, "/icons/spgn/treeTimer/Arena0116x16.png");
		}
		tRaiz.setImage(imgDir);
		
		// The toolbar and menu need treeTimer and display to be set already.
		createToolBar(parent);
		createMenus(parent);
		
		parent.addListener(SWT.Resize, e -> {
			// A 25-pixel toolbar strip sits at the top and the tree container fills the rest; for
			// an 800x600 parent the toolbar gets 0,0,800,25 and compGen gets 0,25,800,575.
			compGen.setBounds(0, 25, parent.getBounds().width,parent.getBounds().height - 25);
			tb.setBounds(0, 0, parent.getBounds().width, 25);
		});
		addListenerArbol();
	}

	private void createMenus(Composite parent2) {
		// All three items start present; menuShown removes the ones that don't apply and
		// menuHidden puts them back.
		menu = new Menu(treeTimer.getShell(),SWT.POP_UP);
		setEnableModificar(true);
		setEnableEliminaTimer(true);
		setEnableCreaTimer(true);
		treeTimer.setMenu(menu);
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// navegador must already be set here. While disconnected, the menu shows no items
				// at all.
				if (!navegador.getRaizLocal().isConectado()) {
					setEnableModificar(false);
					setEnableEliminaTimer(false);
					setEnableCreaTimer(false);
					return;
				}
				// With nothing selected, all three items stay in the menu.
				if (treeTimer.getSelectionCount() <= 0) {
					return;
				}
				TreeItem ti = treeTimer.getSelection()[0];
				// Create applies only on the root, delete only on direct children of the root, and
				// save only on a row whose value column carries the change marker, which the
				// inline editors set on the timer row.
				if (!ti.equals(tRaiz)) {
					setEnableCreaTimer(false);
				}
				if(ti.getParentItem() ==null ||!ti.getParentItem().equals(tRaiz)) {
					setEnableEliminaTimer(false);
				}
				if (ti.getImage(1) ==null) {
					setEnableModificar(false);
				}
				
			}
			@Override
			public void menuHidden(MenuEvent e) {
				// modificar always goes back to index 0 and the others are appended, so after the
				// root was selected (delete and save removed) the order becomes GUARDAR CAMBIOS,
				// CREAR TIMER, ELIMINAR.
				setEnableModificar(true);
				setEnableEliminaTimer(true);
				setEnableCreaTimer(true);
			}
		});
		
	}

	private void setEnableCreaTimer(boolean enable) {
		if (enable) {
			if (creaTimer ==null || creaTimer.isDisposed()) {
				// Appended at the current end, so its position depends on which other items exist
				// at that moment.
				creaTimer = new MenuItem(menu, SWT.PUSH,menu.getItemCount());
				creaTimer.setText("CREAR TIMER");
				creaTimer.addListener(SWT.Selection, e -> listenerCreaTimer());
			}
		}else {
			if (creaTimer !=null && !creaTimer.isDisposed()) {
				creaTimer.dispose();
			}
		}
	}

	private void listenerCreaTimer() {
		InputDialog dlg = new InputDialog(parent.getShell(), "CREAR NUEVO ", "ESCRIBE EL NOMBRE DEL NUEVO TEMPORIZADOR", 
				"",new vNombreTimer());
		int valor = dlg.open();
		if (valor == Dialog.OK) {
			// Cancelling, or confirming an empty name, sends nothing and leaves the tree enabled.
			if (dlg.getValue().isEmpty()) {
				return;
			}
			// The name goes out as bytes in the platform default charset with request code 30; no
			// tree row is created here.
			navegador.getCliente().solicita((byte) 30, dlg.getValue().getBytes());
			setEnableControl(false);
		}
		
	}
	
	private void setEnableEliminaTimer(boolean enable) {
		if (enable) {
			if (eliminaTimer ==null || eliminaTimer.isDisposed()) {
				eliminaTimer = new MenuItem(menu, SWT.PUSH,menu.getItemCount());
				eliminaTimer.setText("ELIMINAR");
				eliminaTimer.addListener(SWT.Selection, e -> listenerEliminaTimer());
			}
		}else {
			if (eliminaTimer !=null && !eliminaTimer.isDisposed()) {
				eliminaTimer.dispose();
			}
		}
	}
	
	private void listenerEliminaTimer() {
		if (treeTimer.getSelectionCount() <=0) {
			return;
		}
		TreeItem t = treeTimer.getSelection()[0];
		// Only timer rows, which sit directly under the root, can be deleted.
		if (!t.getParentItem().equals(tRaiz)) {
			return;
		}
		MessageBox mb = new MessageBox(parent.getShell(),SWT.YES | SWT.NO);
		mb.setMessage(new StringBuilder("QUIERES ELIMINAR EL TIMER  (").append(t.getText()).append(")").toString());
		int opcion = mb.open();
		if (opcion !=SWT.YES) {
			return;
		}
		// The row and its property children are removed locally right after the request is sent,
		// without waiting for any reply.
		navegador.getCliente().solicita((byte) 31,t.getText().getBytes());
		
		setEnableControl(false);
		// Quiero borrar las propiedades del timer
		disposePropiedades(t);
		t.dispose();
	}
	
	private void disposePropiedades(TreeItem t) {
		if (t==null || t.isDisposed()) {
			return;
		}
		// Always disposes index 0 because each disposal shifts the remaining children down.
		while (t.getItemCount()>0) {
			t.getItem(0).dispose();
		}
	}

	private void setEnableModificar(boolean enable) {
		if (enable) {
			if (modificar ==null || modificar.isDisposed()) {
				// Inserted at index 0 so the save action is listed first.
				modificar = new MenuItem(menu, SWT.PUSH,0);
				modificar.setText("GUARDAR CAMBIOS");
				modificar.addListener(SWT.Selection, e -> listenerModificaTimer());
			}
		}else {
			if (modificar !=null && !modificar.isDisposed()) {
				modificar.dispose();
			}
		}
	}
	
	private void listenerModificaTimer() {
		if (treeTimer.getSelectionCount()<=0) {
			return;
		}
		
		TreeItem ti = treeTimer.getSelection()[0];
		// The selected row's text is the lookup key; the menu offers this action only on rows with
		// the change marker, and those are timer rows.
		Properties p = propTimer.get(ti.getText());
		// Quiero enviarle las propiedades del timer
		// Le envio el nombre
		String nombre = ti.getText();
		// Ahora le envio los datos:
		String datos = getStringDeProperties(p);
		// The payload is the name, two colons, then the store output; for a timer named riego it
		// starts with riego:: followed by comment lines and lines such as habilitado=si. It is
		// sent with request code 29.
		navegador.getCliente().solicita((byte) 29, new StringBuilder(nombre).append("::").append(datos).toString().getBytes());
		setEnableControl(false);
	}

	private String getStringDeProperties(Properties p) {
		// store writes a comment line and a date line before the key=value lines; an IOException
		// makes this method return null.
		try (StringWriter sw = new StringWriter()) {
			p.store(sw, "");
			String resultado = sw.toString();
			return resultado;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void createToolBar(Composite composite) {
		// Created on the editor's parent rather than on compGen, and positioned by the resize
		// listener.
		tb = new ToolBar(parent, SWT.BORDER);
		tb.setLayout(new FillLayout());
		// colorFondoBBDD is not assigned in this class, so this passes null and the toolbar keeps
		// the default background.
		tb.setBackground(colorFondoBBDD);

		btnActualizar = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		if (imagenActualizar == null) {
			imagenActualizar = getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		}
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.setImage(imagenActualizar);
		btnActualizar.addListener(SWT.Selection, e -> listenerSincroTimer());
		// Disposes the shared imagenActualizar when the button goes away; dispose() checks
		// isDisposed before trying again.
		btnActualizar.addDisposeListener(e -> btnActualizar.getImage().dispose());
		
		tb.pack();

	}

	public Image getImage(Display display, String pathImg) {
		// Loads a classpath resource relative to this class; a missing resource or a decoding
		// error is rethrown as a RuntimeException that names the path. The caller owns the
		// returned Image.
		try (InputStream is = this.getClass().getResourceAsStream(pathImg)) {
			Image im = new Image(display, is);
			return im;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image with name [" + pathImg + "]", e);
		}
	}

	private void listenerSincroTimer() {
		// Does nothing while disconnected; otherwise it sends request code 28 with no payload and,
		// unlike the other requests, leaves the tree enabled.
		if (!navegador.isConected()) {
			return;
		}
		navegador.getCliente().solicita((byte) 28, null);
	}

	private VistaNavegador getNavegador() {
		return navegador;
	}

	@Override
	public void setFocus() {
		
	}

	public void setNavegador(VistaNavegador vistaNavegador) {
		navegador = vistaNavegador;
		
	}

	public void setEnableControl(boolean b) {
		// Disabling blocks clicks and editing on the tree while a request is pending.
		treeTimer.setEnabled(b);	
	}

	/**
	 * Adds or refreshes one timer row from p: an unknown name is inserted in case-insensitive
	 * order with the timer icon, and a known one has its change marker cleared. The five fixed
	 * property rows are ensured, each key outside camposNoMostrar gets a row with its value, and p
	 * replaces the stored Properties for that name.
	 */
	public void setItemToTimer(Properties p) {
		String nombre = p.getProperty("nombre");
		TreeItem t = getItemByNombre(nombre);
		if (t == null) {
			int pos =  getPosicionInsertar(nombre, tRaiz);
			t = new TreeItem(tRaiz, SWT.NONE,pos);
			t.setText(p.getProperty("nombre"));
			if (imgTimer == null) {
				imgTimer = getImage(display, "/icons/spgn/treeTimer/temporizador16x16.png");
			}
			t.setImage(imgTimer);
			
		}else {
			t.setImage(1, null);
		}
		// Ensures the fixed rows exist even when p lacks those keys; such rows keep an empty value
		// column.
		ponPropidedades(t);
		
		Set<Map.Entry<Object,Object>> eSet = p.entrySet();
		for (Map.Entry<Object,Object>e:eSet) {
			String key = (String) e.getKey();
			if (noMostrarKey(key)) {
				continue;
			}
			TreeItem tI = getItemPropiedadByNombre(key,t);
			if (tI ==null || tI.isDisposed()) {
				// Keys beyond the fixed five get new rows appended after them.
				tI = new TreeItem(t,SWT.NONE);
			}
			tI.setText(key);
			// Values are cast to String, so p must hold only String values.
			tI.setText(1,(String)e.getValue());
			ponIconoProp(tI);
		}
		propTimer.put(nombre, p);
	}
	
	
	
	/**
	 * Returns the index of the first child whose text sorts after nombre ignoring case, or the
	 * end; children Alfa and Gamma with nombre beta give index 1, and an empty parent gives 0.
	 */
	private int getPosicionInsertar(String nombre, TreeItem parent) {
		for (int i=0;i<parent.getItemCount();i++) {
			String actual = parent.getItem(i).getText();
			if (actual.compareToIgnoreCase(nombre) >0) {
				return i;
			}
		}
		return parent.getItemCount();
	}

	private void ponPropidedades(TreeItem t) {
		// Fixed rows in this order; only their names are set here, and values come from the loop
		// in setItemToTimer.
		String[] propiedades = new String[] {"habilitado","hiloUnico","segundos","minutos","horas"};
		for (String nombrePropiedad : propiedades) {
			TreeItem ti = getItemPropiedadByNombre(nombrePropiedad, t);
			if (ti == null) {
				ti = new TreeItem(t,SWT.NONE);
				ti.setText(nombrePropiedad);
			}
		}
		
	}

	/**
	 * Gives a property row its icon and value background: eye and grey for keys in
	 * camposVisualizar, pencil and white otherwise.
	 */
	private void ponIconoProp(TreeItem tI) {
		for (String campo:camposVisualizar) {
			if (campo.equals(tI.getText(0))) {
				if (imgOjo ==null) {
					imgOjo = getImage(display, "/icons/spgn/png/OjoReal16x16.png");
				}
				tI.setBackground(1, Colores.cGris03);
				tI.setImage(imgOjo);
				return;
			}
		}
		if (imgLapiz ==null) {
			imgLapiz = getImage(display, "/icons/spgn/treeDispositivos/lapizSimple16x16.png");
		}
		tI.setBackground(1, Colores.cBlanco);
		tI.setImage(imgLapiz);
		
	}

	/**
	 * Linear search of parent's direct children by column-0 text, exact and case-sensitive; null
	 * or empty names return null.
	 */
	private TreeItem getItemPropiedadByNombre(String nombre, TreeItem parent) {
		if (nombre==null || nombre.isEmpty()) {
			return null;
		}
		
		for (int i=0;i<parent.getItemCount();i++) {
			TreeItem ti = parent.getItem(i);
			if (ti!=null && ti.getText(0).equals(nombre)) {
				return ti;
			}
		}
		return null;
	}

	/**
	 * Same search limited to the root's children, so it finds only timer rows.
	 */
	private TreeItem getItemByNombre(String nombre) {
		if (nombre==null || nombre.isEmpty()) {
			return null;
		}
		
		for (int i=0;i<tRaiz.getItemCount();i++) {
			TreeItem ti = tRaiz.getItem(i);
			if (ti!=null && ti.getText(0).equals(nombre)) {
				return ti;
			}
		}
		return null;
	}

	private boolean noMostrarKey(String key) {
		boolean resultado = false;
		for (String campo:camposNoMostrar) {
			if(campo.equals(key)) {
				return true;
			}
		}
		return resultado;
	}
	
	/**
	 * True for keys listed in camposVisualizar, which the mouse handler then refuses to edit.
	 */
	private boolean noVisualizar(String key) {
		for (String campo:camposVisualizar) {
			if (campo.equals(key)) {
				return true;
			}
		}
		return false;
	}
	
	
	private void addListenerArbol() {
		// One TreeEditor is shared by all inline editors; each setEditor call attaches a new
		// control to column 1 of the clicked row.
		final TreeEditor editor = new TreeEditor(treeTimer);

		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		treeTimer.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Get the selected item
				if (treeTimer.getSelectionCount() <= 0) {
					return;
				}
				TreeItem  item = treeTimer.getSelection()[0];
				
				// Rows with children are the root and timer rows, so only leaf property rows get
				// an editor; the parent check also excludes a root that has no timers.
				if (item.getItemCount()>0) {
					return;
				}
				
				if (noMostrarKey(item.getText())) {
					return;
				}
				if (noVisualizar(item.getText())) {
					return;
				}
				
				if (item.getParentItem()==null) {
					return;
				}
				
				
				// habilitado and hiloUnico use a si/no checkbox; segundos and minutos accept 0 to
				// 59, for example 7 or 59 but not 60; any other key, such as horas, accepts only
				// digits.
				if (item.getText().equals("habilitado") || item.getText().equals("hiloUnico")) {
					setEditorCheck(editor, item, "si", "no");
				}else 
				if (item.getText().equals("segundos") || item.getText().equals("minutos")) {
					setEditorArbolText(item, editor, "^[0-5]?[0-9]{1}");
				}else {
					setEditorArbolText(item, editor, "^\\d+$");
				}
				
				
			}
		});
	}
	
	/**
	 * Opens a Combo on column 1, preselected with the current value or with the first option when
	 * none matches. Focus loss or Enter writes the chosen text into the row and the timer's
	 * Properties and marks the timer row when the value changed; Escape closes without saving.
	 */
	private void setEditorCombo(final TreeItem item, final TreeEditor editor, final String[] opciones) { 
	    // Create the Combo 
	    final Combo combo = new Combo(treeTimer, SWT.NONE); 

	    // Add the options to the combo 
	    int seleccionado = 0;
	    for (int i = 0; i < opciones.length; i++) { 
	        combo.add(opciones[i], i); 
	        if (opciones[i].equals(item.getText(1))) {
	        	seleccionado= i;
	        }
	    } 
	    // Select the current value, or the first one by default 
	    combo.select(seleccionado); 

	    // Focus the combo  
	    combo.setFocus(); 

	    // if the combo loses focus, transfer its text to the TREEITEM 
	    combo.addFocusListener(new FocusAdapter() { 
	    	// This field shadows the editor's imgDistinto, so the focus handler loads and keeps
	    	// its own copy of the marker image.
	    	private Image imgDistinto;

			@Override
			public void focusLost(FocusEvent event) { 
	    	    String valor = combo.getText();
	    	    if (!valor.equals(item.getText(1))) {
	    	    	 if (imgDistinto ==null) {
	    	 			imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
	    	 		}
	    	 		item.getParentItem().setImage(1,imgDistinto);
	    	    }
	            item.setText(1, combo.getText());
	            combo.dispose(); 
	            Properties p = propTimer.get(item.getParentItem().getText());
	            p.put(item.getText(), valor);
	        } 
	    }); 

	    combo.addKeyListener(new KeyAdapter() { 
	        public void keyPressed(KeyEvent event) { 
	            switch (event.keyCode) { 
	            case SWT.CR: 
	            	String valor = combo.getText();
	            	if (!valor.equals(item.getText(1))) {
	            		if (imgDistinto ==null) {
	            			imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
	            		}
	            		item.getParentItem().setImage(1,imgDistinto);
	            	}
	                item.setText(1, combo.getText());

		            Properties p = propTimer.get(item.getParentItem().getText());
		            p.put(item.getText(), valor);
                
	            // Enter falls through into this case, so both keys close the combo; Escape alone
	            // skips the update.
	            case SWT.ESC: 
	                combo.dispose(); 
	            } 
	        } 
	    });

	    editor.setEditor(combo, item, 1); 

	}

	/**
	 * Puts a checkbox over column 1, checked when the trimmed value equals opcionSI, and draws the
	 * cell text white so it is hidden while the checkbox is shown.
	 */
	private void setEditorCheck(TreeEditor editor, final TreeItem item, final String opcionSI, final String opcionNO) {
		final Button btn = new Button(treeTimer,SWT.CHECK);
		if (item.getText(1).trim().equals(opcionSI)) {
			btn.setSelection(true);
		}else {
			btn.setSelection(false);
		}
		
		
		// Le doy los colores
		
		item.setForeground(1, Colores.cBlanco);
		
		Listener textListener = new Listener() { 
	        public void handleEvent(final Event e) { 
	            switch (e.type) { 
	            // Focus loss and Return commit the checkbox state, while Escape only closes it;
	            // doit=false stops Return and Escape from also traversing.
	            case SWT.FocusOut: 
	            	ponValor(btn, item);
	                btn.dispose(); 
	                item.setForeground(1, Colores.cNegro);
	                break; 
	            case SWT.Traverse: 
	            	switch (e.detail) { 
	                case SWT.TRAVERSE_RETURN: 
	                    ponValor(btn, item);
	                    btn.dispose();
	                    item.setForeground(1, Colores.cNegro);
	                    e.doit = false;
	                    break;
	                case SWT.TRAVERSE_ESCAPE: 
	                    btn.dispose(); 
	                    e.doit = false;
	                    item.setForeground(1, Colores.cNegro);
	                } 
	            } 
	        }

	        // Writes only a state that differs from the current text: the timer row gets the
	        // marker, the row's data becomes true, and the Properties entry is updated when the
	        // timer has one.
	        private void ponValor(final Button btn, TreeItem item) {
	        	if (btn.getSelection()) {
	        		if (!item.getText(1).equals(opcionSI)) {
	        			if (imgDistinto ==null) {
	        				imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
	        			}
	        			item.getParentItem().setImage(1,imgDistinto);
	        			item.setData(true);
	        			item.setText(1, opcionSI);
	        			Properties p = propTimer.get(item.getParentItem().getText());
	        			// puede no haber propiedades para este timer
	        			if (p==null) {
	        				return;
	        			}
	        			p.put(item.getText(), opcionSI);
	        		}
	        	}else {
	        		if (!item.getText(1).equals(opcionNO)) {
	        			if (imgDistinto ==null) {
	        				imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
	        			}
	        			item.getParentItem().setImage(1,imgDistinto);
	        			item.setData(true);
	        			item.setText(1, opcionNO);
	        			Properties p = propTimer.get(item.getParentItem().getText());
	        			// puede no haber propiedades para este timer
	        			if (p==null) {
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
	 * Opens a Text editor on column 1 and checks the input against patron with String.matches,
	 * which requires the whole text to match; a null or empty patron accepts anything.
	 */
	protected void setEditorArbolText(final TreeItem item, final TreeEditor editor, final String patron) {
		final Text text = new Text(treeTimer, SWT.NONE);
		text.setText(item.getText(1));
		text.selectAll();
		text.setFocus();
		
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				String valor = text.getText();
				if (patron !=null && !patron.isEmpty()) {
					// A non-matching value on focus loss returns before disposing, so the editor
					// stays open and the row keeps its old value; empty text fails both digit
					// patterns in this way.
					if (!valor.matches(patron)) {
						return;
					}
				}
				 if (!valor.equals(item.getText(1))) {
	    	    	 if (imgDistinto ==null) {
    	    			imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
    	    		}
    	    		item.getParentItem().setImage(1,imgDistinto);
	    	    }
				item.setText(1,text.getText());
				text.dispose();
				Properties p = propTimer.get(item.getParentItem().getText());
				// puede no haber propiedades para este timer
				if (p==null) {
					return;
				}
				p.put(item.getText(), valor);
			}
		});
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				switch (event.keyCode) {
				case SWT.CR:
					String valor = text.getText();
					if (patron !=null && !patron.isEmpty()) {
						if (!valor.matches(patron)) {
							return;
						}
					}
					if (!valor.equals(item.getText(1))) {
		    	    	 if (imgDistinto ==null) {
	    	    			imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
	    	    		}
	    	    		item.getParentItem().setImage(1,imgDistinto);
		    	    }
					
					item.setText(1,text.getText());
					text.dispose();
					Properties p = propTimer.get(item.getParentItem().getText());
					p.put(item.getText(), valor);
				// After Enter commits, control falls through to here and then breaks.
				case SWT.ESC:
					text.dispose();
					break;

				}
			}
		});

		editor.setEditor(text, item, 1);

		// On each key release the text is cut down until it matches patron; for segundos, typing
		// 75 fails, is cut to 7, which matches, and the field turns white again.
		text.addListener(SWT.KeyUp, e -> {
			if (text.getText().length() == 0) {
				text.setBackground(Colores.cRojo);
			}
			// The loop ends on a match or when every character has been removed, which leaves the
			// field empty with the red background.
			while (text.getText().length() >= 1) {
				/*
				 * Pone en mayuscula la primera letra y recorta el final
				 * hasta que el texto cumpla el patron
				 */
				String valor = text.getText();
				// Capitalizing the first character changes nothing for digits.
				valor = valor.substring(0, 1).toUpperCase() + valor.substring(1,valor.length());
				if (patron == null || patron.isEmpty()) {
					return;
				}
				if (valor.matches(patron)) {
					text.setBackground(Colores.cBlanco);
					text.setText(valor);
					text.setSelection(text.getText().length());
					return;
				} else {
					text.setBackground(Colores.cRojo);
					if (valor.length() <= 0) {
						text.setText("");
						return;
					}
					text.setText(valor.substring(0, valor.length() - 1));
					continue;
				}
			}
		});

	}


	
}
