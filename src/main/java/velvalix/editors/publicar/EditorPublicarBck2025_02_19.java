/*
 * Shows the jar files held on a remote server in one table and their backups in a second table,
 * and lets the user publish, copy, rename and delete them. Every action is sent through the client
 * of the navigator view as a request with a one-byte code and a byte payload. Results come back
 * through public methods such as setItemToPublicar, limpiaTabla, setProgreso and finSubida, which
 * touch SWT widgets and so must run on the UI thread. The navigator must be set with setNavegador
 * before any action, since every request path calls methods on it. The first resize of the parent
 * sends the initial listing request, and a settings file keeps the last folder a jar was published
 * from.
 */
package velvalix.editors.publicar;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.zip.CRC32;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import spgn.pgn.opc.tag.serverssh.ClienteSpgn;

import velvalix.colores.Colores;
import velvalix.utilidades.Hora;
import velvalix.utilidades.UtilArray;
import velvalix.utilidades.ficheros.Archivo;
import velvalix.view.VistaNavegador;

public class EditorPublicarBck2025_02_19  extends EditorPart{

	TreeItem t;
	Image imgJar;
	Image imgBck;
	boolean dirty =false;
	private Composite parent;
	private Display display;
	private ToolBar tb;
	private Table tblFile;
	private Table tblBkup;
	private ProgressBar pb;
	private Label lblFilePup;
	private Label lblFileProp;
	/**
	 * True until the first resize event, so the initial listing request is sent once per editor
	 * instance.
	 */
	private boolean sincroInicial = true;
	/**
	 * The length of this array also sets how many columns the backup table gets, so headerBckup
	 * must have at least as many entries.
	 */
	String header[]= {"nombre","dimension","fecha creacion"};
	String headerBckup[]= {"Archivo Respaldo","dimension","fecha creacion"};
	private VistaNavegador navegador;
	/**
	 * Folder of the last published jar, used as the start folder of the file dialog for later
	 * publishes in this editor instance.
	 */
	private String ultimoDirPublicado;
	/**
	 * Persisted to the file path given by Archivo.getAjustesPublicar; the key below holds the last
	 * publish folder.
	 */
	Properties ajustes = new Properties();
	final String ajustesDirResuros= "dirRecursos";


	/**
	 * Frees the table icons that getImagen loads lazily; toolbar icons are freed by their own
	 * dispose listeners instead.
	 */
	@Override
	public void dispose() {			
		if ((imgJar != null)&&(!imgJar.isDisposed())) imgJar.dispose();
		if ((imgBck != null)&&(!imgBck.isDisposed())) imgBck.dispose();
		super.dispose();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input)	throws PartInitException {
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * The parent uses a null layout, so nothing is visible at a useful size until the resize
	 * listener sets every bound.
	 */
	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		parent.setLayout(null);
		display = parent.getDisplay();
		createToolBar(parent);


		tblFile= new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		tblFile.setHeaderVisible(true);
		tblFile.setHeaderBackground(Colores.cGris03);
		tblFile.setHeaderForeground(Colores.cBlanco);
		// Widths by column index: name 300, size 200, date 500 pixels; with three headers only
		// cases 0 to 2 are reached.
		for (int i = 0; i < header.length; i++) {
			TableColumn t = new TableColumn(tblFile, SWT.NONE);
			t.setText(header[i]);
			switch (i){
			case 0: t.setWidth(300);break;
			case 1: t.setWidth(200);break;
			case 2: t.setWidth(500);break;
			case 3: t.setWidth(100);break;
			case 4: t.setWidth(100);break;
			case 5: t.setWidth(100);break;
			}
		}
			
		tblFile.redraw();
		tblFile.addListener(SWT.BUTTON3, e -> {
			System.out.println("he pulsado");
		});
		tblBkup= new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		tblBkup.setHeaderVisible(true);
		tblBkup.setHeaderBackground(Colores.cAzulOlombino);
		tblBkup.setHeaderForeground(Colores.cNaranja);
		tblBkup.setBackground(Colores.cGris02);
		tblBkup.setForeground(Colores.cBlanco);
		// The loop bound comes from header while the titles come from headerBckup; both hold three
		// entries.
		for (int i = 0; i < header.length; i++) {
			TableColumn t = new TableColumn(tblBkup, SWT.NONE);
			t.setText(headerBckup[i]);
			switch (i){
				case 0: t.setWidth(300);break;
				case 1: t.setWidth(200);break;
				case 2: t.setWidth(500);break;
				case 3: t.setWidth(100);break;
				case 4: t.setWidth(100);break;
				case 5: t.setWidth(100);break;
			}
		}
		
		tblFile.redraw();
		
		// The toolbar is 20 pixels high across the top, the file table takes 60% of the remaining
		// height and the backup table the other 40% directly below. Example: parent height 520
		// leaves 500, so the file table is 300 high from y=20 and the backup table 200 high from
		// y=320.
		parent.addListener(SWT.Resize, e->{
			tb.setBounds(0,0, parent.getBounds().width,20);
			Rectangle r= tb.getBounds();
			tblFile.setBounds(0, r.height, parent.getBounds().width,(int)((parent.getBounds().height-r.height)*0.60));
			Rectangle tbleFBounds = tblFile.getBounds();
			tblBkup.setBounds(0,tbleFBounds.y+tbleFBounds.height, parent.getBounds().width,(int)((parent.getBounds().height-r.height)*0.40));
			
			// la primera vez que se dimensiona se piden los archivos al servidor
			if (sincroInicial){
				// Cleared before the request so that later resizes never send another one.
				sincroInicial=false;
				try {
					Thread.sleep(1);
					// Sends request code 41 from inside the resize event on the UI thread.
					atiendeListenerSincronizaFicheros();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		});
		
		createMenusTblFile();
		createMenusTblBckup();
	}
		

	/**
	 * Builds the refresh and publish buttons, then places the progress bar and two labels to the
	 * right of the publish button with fixed coordinates, all hidden until an upload starts.
	 */
	private void createToolBar(Composite parent) {		
		tb = new ToolBar(parent, SWT.NONE);
		tb.setBounds(0,0, parent.getBounds().width,20);
		Rectangle rtb = tb.getBounds();

		ToolItem btnActualizar = new ToolItem(tb, SWT.PUSH | SWT.FLAT);			
		Image i =getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");			
		btnActualizar.setImage(i);
		btnActualizar.setToolTipText("REFRESCAR");	
		// The refresh click starts a new thread that passes the sync call to
		// navegador.ejecutaGrafico instead of calling it from the listener.
		btnActualizar.addListener(SWT.Selection, e -> {
			if (navegador == null) setNavegador(null);
			Thread tr = new Thread(){
				@Override
				public void run() {
					navegador.ejecutaGrafico( ()-> atiendeListenerSincronizaFicheros() );
				}
			};tr.start();
		});
		// The image made by getImage belongs to this button and is freed when the button is
		// disposed.
		btnActualizar.addDisposeListener(e -> btnActualizar.getImage().dispose());


		ToolItem btnSubirCSV = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		btnSubirCSV.setToolTipText("PUBLICA UN ARCHIVO JAR");
		btnSubirCSV.setImage(getImage(display, "/icons/spgn/treeTag/subirNube16x16.png"));
		btnSubirCSV.addDisposeListener(e -> btnSubirCSV.getImage().dispose());
		btnSubirCSV.addListener(SWT.Selection, e -> {
			atiendeListernerPublicar();
		});	

		// The range 0 to 100 lets setProgreso take a percentage directly.
		pb = new ProgressBar(tb,SWT.HORIZONTAL);
		pb.setMinimum(0);
		pb.setMaximum(100);		
		Rectangle r = btnSubirCSV.getBounds();
		pb.setBounds(r.width + r.x, 5, 200, 10);
		pb.setSelection(0);
		pb.setVisible(false);	

		lblFileProp = new Label(tb, SWT.CENTER);		
		Rectangle r2 = pb.getBounds();
		lblFileProp.setBounds(r2.width + r2.x+5, 0,rtb.width,rtb.height);
		lblFileProp.setVisible(false);
		
		Rectangle r3 = lblFileProp.getBounds();
		lblFilePup = new Label(tb, SWT.LEFT);		
		
		lblFilePup.setBounds(r3.width + r3.x, 0,rtb.width,rtb.height);
		lblFilePup.setVisible(false);	
		
		
		// The percentage label is placed 30 pixels wide right after the bar, and the file name
		// label takes half the toolbar width left of it. Example: toolbar 800 wide with the bar
		// ending at x=250 gives a name label 275 wide. Heights and the bar position come from
		// bounds captured at creation.
		tb.addListener(SWT.Resize, e->{
			Rectangle rtbn = tb.getBounds();			
			Rectangle rpb = pb.getBounds();
			lblFileProp.setBounds(r2.width + r2.x, 0,30,rtb.height);
			Rectangle r4 = lblFileProp.getBounds();			
			lblFilePup.setBounds(r4.width + r4.x, 0,(int)((rtbn.width-(rpb.x+rpb.width))*0.5),rtb.height);
		});
	}	
	
	
	/** carga datos desde los ajustes 
	 * 
	 */
	private void cargaAjustes(){		
		File f = new File(Archivo.getAjustesPublicar());
		if (!f.exists()) return;	
		try (FileReader fr = new FileReader(f)){			
			ajustes.load(fr);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Writes ajustes to the settings file, creating it first when absent. If creating fails,
	 * nothing is written.
	 */
	private void guardaAjustes(){
		
		File f = new File(Archivo.getAjustesPublicar());
		if (!f.exists()){
			if (!f.exists()){
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}		
			}
		}
		
		try (FileWriter fw = new FileWriter(f)){
			ajustes.store(fw, "");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Publish flow: load settings, pick a jar, confirm, check that it exists, remember its folder,
	 * show the progress area, read the whole file and send it with code 42. This method hides the
	 * progress area only when reading fails.
	 */
	private void atiendeListernerPublicar() {
		cargaAjustes();
		
		FileDialog d = new FileDialog(parent.getShell(), SWT.OPEN);
		d.setFilterExtensions(new String[]{"*.jar","*.JAR"});
		if(ultimoDirPublicado != null && !ultimoDirPublicado.isEmpty()){
			d.setFilterPath(ultimoDirPublicado);
		}else{
			// Used only while ultimoDirPublicado is still unset, which is the case for the first
			// publish.
			String userHome = (String) System.getProperties().get("user.home");	
			d.setFilterPath(userHome);
		}
		String pFile = d.open();
		if (pFile==null) return;
		
		MessageBox mb= new MessageBox(parent.getShell(),SWT.YES | SWT.NO);
		mb.setText("¿QUIERES PUBLICAR EL ARCHIVO ? ");
		mb.setMessage(d.getFileName());
		int respuesta = mb.open();
		if (respuesta !=SWT.YES) return;
		
		File f = new File(pFile);
		if (!f.exists()) {
			mb= new MessageBox(parent.getShell());
			mb.setText("EL ARCHIVO NO EXISTE, ELIGE OTRO DISTINTO");
			mb.open();
			return;
		}
		// After open, getFilterPath returns the folder the chosen file came from.
		ultimoDirPublicado= d.getFilterPath();
		ajustes.put(ajustesDirResuros, ultimoDirPublicado);
		guardaAjustes();
		subiendo("  Subiendo "+f.getName());
		
		try (FileInputStream fis = new FileInputStream(f);){
			// The length is cast to int and the whole file is held in one array; readFully throws
			// EOFException if the file turns out shorter than this length.
			int lenght = (int) f.length();
			System.out.println("La longitud del archivo es "+lenght);
			byte[] datosArchivo = new byte[lenght];
			new DataInputStream(fis).readFully(datosArchivo);
			// The checksum of the contents travels in the header so that the receiver can compare
			// it against what arrived.
			CRC32 c32 = new CRC32();
			c32.update(datosArchivo);
			long crc32 = c32.getValue();
			
			// formato: nombre::crc32::longitud::contenido
			byte datos[] = ((f.getName()).getBytes()); 
			datos = UtilArray.addAll(datos, "::".getBytes());	
			datos = UtilArray.addAll(datos, (""+crc32).getBytes());
			datos = UtilArray.addAll(datos, "::".getBytes());	
			datos = UtilArray.addAll(datos, (""+lenght).getBytes());
			datos = UtilArray.addAll(datos, "::".getBytes());	
			datos = UtilArray.addAll(datos, datosArchivo);
			
			
			System.out.println("El total de bytes a enviar con informacion y todo es "+datos.length);
			navegador.getCliente().solicita((byte) 42, datos);
		} catch (IOException e) {
			e.printStackTrace();
			finSubida();
			muestraMsg("ERROR AL PUBLICAR", "NO SE HA PODIDO LEER EL ARCHIVO " + f.getName());
		}
	}
	
	public void limpiaTabla(){
		tblFile.removeAll(); 
		tblBkup.removeAll();
	}
	
	/**
	 * Asks the server for the file list with code 41 and an empty payload. It returns without
	 * sending when navegador.versionCorrecta(3.2f) is false.
	 */
	protected void atiendeListenerSincronizaFicheros() {
		if (navegador ==null) {
			setNavegador(null);
		}
		ClienteSpgn cl = navegador.getCliente();
		if (!navegador.versionCorrecta(3.2f)) return;
		
		byte datos [] = {};
		cl.solicita((byte) 41, datos);		
	}

	/**
	 * Renders the properties in store format as a string, or returns null on an IO error.
	 */
	private String getStringDeProperties(Properties p){
		try (StringWriter sw = new StringWriter()){
			p.store(sw, "");
			return sw.toString();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}
		
	
	/**
	 * Loads a classpath image and closes the stream. Any failure, including an absent resource, is
	 * rethrown as a RuntimeException that names the path. The caller owns the returned image and
	 * must dispose it.
	 */
	public Image getImage(Display display, String pathImg){
		try {
			InputStream is = getClass().getResourceAsStream(pathImg);               
			Image im = new Image(display, is);
			is.close();
			return im;
		} catch (Exception e) { 
			throw new RuntimeException("Unable to load image with name ["                                       
					+ pathImg+ "]", e);
		}	
	}


	@Override
	public void setFocus() {
	}

	/**
	 * Stores the flag and tells listeners that the dirty state changed; isDirty does not read this
	 * field.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		firePropertyChange(ISaveablePart.PROP_DIRTY);
	}

	@Override
	public boolean isDirty() {		
		return false;
	}

	public VistaNavegador getNavegador() {
		return navegador;
	}

	public void setNavegador(VistaNavegador navegador){
		this.navegador=navegador;
	}
	
	/**
	 * Parses one server record of the form name%%size%%timestamp, and ignores records with fewer
	 * than three fields. Names starting with backup/ go to the backup table with that prefix
	 * removed. Each column is filled in its own try block, so a bad field leaves the other columns
	 * of the row set.
	 */
	public void setItemToPublicar(String strFile){
		String[] prop= strFile.split("%%");		
		if (prop.length>=3){
			if (prop[0]==null) return;
			Table tbl;
			if (prop[0].startsWith("backup/")){
				tbl = tblBkup;
			}else{
				tbl = tblFile;
			}
			TableItem t= addItemFinalTabla(tbl);
			try{
				if (prop[0]!=null){
					t.setText(0, prop[0].replace("backup/", ""));
					Image img = getImagen(prop[0]);
					t.setImage(0, img);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				if (prop[1]!=null){
					long sizeBytes = Long.parseLong(prop[1]);
					// Integer division truncates to two decimals of 10^6 bytes. Example: 2345678 /
					// 10000 = 234, then 234 / 100f = 2.34 MB.
					float sizeMegas = ((sizeBytes/10000)/100f);
					t.setText(1, sizeBytes+"B ["+ sizeMegas+ "MB]");
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				if (prop[2]!=null){
					t.setText(2, Hora.formateaFechaTimeStamp(Long.parseLong(prop[2])));
					// The whole table is re-sorted after each row, so listing n rows runs the sort
					// n times.
					ordenaPorFechaModificacion(tbl);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

	
	/**
	 * Exchange sort on the text of column 2, so the order follows string comparison rather than
	 * numeric time. Rows i and j swap all three texts when j's date text is not greater than i's,
	 * which moves larger texts to lower indexes. Example: rows A,B give c<0 for i=1, j=0 and swap
	 * to B,A.
	 */
	private void ordenaPorFechaModificacion(Table tbl) {
		for (int i=tbl.getItemCount()-1;i>0;i--){
			for (int j=i-1;j>=0;j--){
				TableItem t_i = tbl.getItem(i);
				TableItem t_j = tbl.getItem(j);		
				int c= t_j.getText(2).compareTo(t_i.getText(2));
				if (c<1){				
					for (int k=0;k<=2;k++){
						String t1 = t_i.getText(k);
						String t2 = t_j.getText(k);
						t_i.setText(k,t2);
						t_j.setText(k,t1);
					}
				}
			}
		}		
	}

	/**
	 * Backup jars get the database icon and other jars the jar icon. Each is loaded once, cached
	 * and freed in dispose. Names not ending in .jar get imgJar, which is null until a jar icon
	 * has been loaded.
	 */
	private Image getImagen(String nFichero){
		if (nFichero.endsWith(".jar")){
			if (nFichero.startsWith("backup/")){
				if (imgBck ==null)
					imgBck =getImage(display,"/icons/spgn/treeBBDD/bbdd16x16.png");
				return imgBck;
			}
			if (imgJar ==null)
				imgJar=getImage(display,"/icons/spgn/publicar/archivoJar32x32.png");
			return imgJar;
		}		
		return imgJar;		
	}
	
	/**
	 * Inserts at index getItemCount, which places the new row after all existing ones.
	 */
	private TableItem addItemFinalTabla(Table tbl){
		int pos = tbl.getItemCount();
		TableItem t = new TableItem(tbl,SWT.NONE,pos);
		return t;
	}
	
	/**
	 * Resets the bar and the percentage to 0 and shows the given text next to them.
	 */
	public void subiendo(String nFichero){	
		pb.setSelection(0);
		pb.setVisible(true);
		lblFilePup.setText(nFichero);
		lblFilePup.setVisible(true);
		lblFileProp.setText("0%");
		lblFileProp.setVisible(true);
	}
	
	public void finSubida(){
		pb.setSelection(0);
		pb.setVisible(false);
		lblFilePup.setText("");
		lblFilePup.setVisible(false);
		lblFileProp.setText("0%");
		lblFileProp.setVisible(false);
	}
		
	/**
	 * Returns null once the bar is disposed, for example after the editor has closed.
	 */
	public ProgressBar getProgresBar(){
		if (pb.isDisposed()) return null;
		return pb;
	}
	
	/**
	 * The null and disposed checks let progress updates arrive after the editor has closed without
	 * throwing.
	 */
	public void setProgreso(int pro){
		if (pb!=null)		
			if (!pb.isDisposed()) pb.setSelection(pro);
		if (lblFileProp!=null)
			if ((!lblFileProp.isDisposed())) lblFileProp.setText(""+pro+"%");
	}

	
	/**
	 * Backup rows show names without their prefix, so deletion adds backup/ back before sending.
	 */
	private void createMenusTblBckup(){
		Menu menuBackup = new Menu(tblBkup.getShell(), SWT.POP_UP);

		MenuItem eliminar = new MenuItem(menuBackup, SWT.PUSH);
		eliminar.setText("Eliminar archivo");
		
		tblBkup.setMenu(menuBackup);
		
		eliminar.addListener(SWT.Selection, e -> {
			atiendeListenerEliminaArchivoPublicado(tblBkup,"backup/");
		});
		
	}
	
	private void createMenusTblFile() {
		Menu menuFile= new Menu (tblFile.getShell(), SWT.POP_UP);
		        
		MenuItem copiar= new MenuItem(menuFile, SWT.PUSH );
		copiar.setText("Copiar archivo");
		
		MenuItem renombrar= new MenuItem(menuFile, SWT.PUSH );
		renombrar.setText("Cambiar nombre");
		
		MenuItem eliminar= new MenuItem(menuFile, SWT.PUSH );
		eliminar.setText("Eliminar archivo");
		
		tblFile.setMenu(menuFile);
		
		
		copiar.addListener(SWT.Selection, e -> {
			atiendeListenerCopiarPublicado();
		});
		
		eliminar.addListener(SWT.Selection, e -> {
			atiendeListenerEliminaArchivoPublicado(tblFile,"");				
		});
				

		renombrar.addListener(SWT.Selection, e -> {
			atiendeListenerRenombrarPublicado();
			
		});
				
		
		menuFile.addMenuListener(new MenuAdapter() {
					
			public void menuShown(MenuEvent e) {
			}
			@Override
			public void menuHidden(MenuEvent e) {
			}
		});	
	}

	/**
	 * Rename needs exactly one selected row. A missing .jar suffix is appended, and a name equal
	 * to the old one ignoring case sends nothing. Otherwise old::new is sent with code 46.
	 * Example: typing lib for lib.jar becomes lib.jar and is rejected as unchanged.
	 */
	private void atiendeListenerRenombrarPublicado() {
		switch (tblFile.getSelectionCount()) {
			case 0: {
				MessageBox mb = new MessageBox(parent.getShell(),SWT.OK);
				mb.setText("ERROR DE SELECCION");
				mb.setMessage("DEBES SELECCIONAR UN ARCHIVO" );
				mb.open();
				return;
			}
			case 1: {				
				TableItem ti = tblFile.getItem(tblFile.getSelectionIndex());
				String nOriginal=ti.getText();
				InputDialog dlg = new InputDialog(parent.getShell(),"CAMBIAR EL NOMBRE ","ESCRIBE EL NUEVO NOMBRE",nOriginal,null);
				int valor= dlg.open();
				if (valor==Window.OK){
					String nNuevo= dlg.getValue();					
					// endsWith is case-sensitive, so a typed name ending in .JAR still gets .jar
					// appended.
					if (!nNuevo.endsWith(".jar")){
						nNuevo += ".jar";
					}
					
					if (nOriginal.toUpperCase().equals(nNuevo.toUpperCase())){
						MessageBox mb = new MessageBox(parent.getShell(), SWT.OK);
						mb.setText("IGUAL NOMBRE DE ARCHIVO");
						mb.setMessage("EL NUEVO NOMBRE ES IGUAL AL ANTERIOR, NO SE REALIZARA NINGUNA ACCION");
						mb.open();
						return;
					}
					
					
					String datos= nOriginal +"::"+ nNuevo;
					navegador.getCliente().solicita((byte) 46, datos.getBytes());
				}
			}
				break;
			default:{				
				MessageBox mb = new MessageBox(parent.getShell(),SWT.OK);
				mb.setText("ERROR DE SELECCION");
				mb.setMessage("DEBES SELECCIONAR UNICAMENTE UN ARCHIVO" );
				mb.open();
				return;
			}			
		}
		
	}

	/**
	 * Acts on the first selected row only and returns when none is selected. The prefixed name
	 * goes with code 45 after a yes answer.
	 */
	private void atiendeListenerEliminaArchivoPublicado(Table tbl,String par){	
		int index = tbl.getSelectionIndex();
		if (index < 0) return;
		String nEliminar = par +tbl.getItem( index).getText();
		
		MessageBox mb= new MessageBox(parent.getShell(),SWT.YES | SWT.NO);
		mb.setText("¿QUIERES ELIMINAR EL ARCHIVO ? ");
		mb.setMessage(nEliminar);
		int respuesta = mb.open();
		if (respuesta !=SWT.YES) return;
		navegador.getCliente().solicita((byte) 45, nEliminar.getBytes());
	}
	
	
	/**
	 * Copy needs exactly one selected row. It proposes a copy name not yet in the table, lets the
	 * user edit it, and sends original::chosen with code 44. The edited name is not checked
	 * against the table.
	 */
	private void atiendeListenerCopiarPublicado() {
		switch (tblFile.getSelectionCount()) {
			case 0: {
				MessageBox mb = new MessageBox(parent.getShell(),SWT.OK);
				mb.setText("ERROR DE SELECCION");
				mb.setMessage("DEBES SELECCIONAR UN ARCHIVO" );
				mb.open();
				return;
			}
			case 1: {				
				TableItem ti = tblFile.getItem(tblFile.getSelectionIndex());
				String nombre=ti.getText();	
				String nuevoNombre = nombre.replace(".jar", "") +"_Copia.jar";	
				boolean coincidencia=false;
				DecimalFormat d = new DecimalFormat("000");
				// busca un nombre de copia que no exista ya en la tabla
				for (int i=1;i<=1000;i++){
					for (int j=0;j<tblFile.getItemCount();j++){
						String nAct = tblFile.getItem(j).getText();
						if (nuevoNombre.equals(nAct)) { 
							coincidencia=true;
							break;
						}						
					}
					if (!coincidencia) break;
					nuevoNombre = nombre.replace(".jar", "") +"_Copia_"+ d.format(i)+".jar";
					coincidencia=false;
				}
				
				
				InputDialog dlg = new InputDialog(parent.getShell(),"CAMBIAR EL NOMBRE ","ESCRIBE EL NUEVO NOMBRE",nuevoNombre,null);
				int valor= dlg.open();
				if (valor==Window.OK){			
					String datos= nombre +"::"+dlg.getValue();
					navegador.getCliente().solicita((byte) 44, datos.getBytes());
				}
			}
				break;
			default:{				
				MessageBox mb = new MessageBox(parent.getShell(),SWT.OK);
				mb.setText("ERROR DE SELECCION");
				mb.setMessage("DEBES SELECCIONAR UNICAMENTE UN ARCHIVO" );
				mb.open();
				return;
			}			
		}		
	}
	
	/**
	 * Opens a modal box with an OK button on the editor's shell and returns after it is closed.
	 */
	public void muestraMsg(String text, String msg){
		MessageBox mb = new MessageBox(parent.getShell(),SWT.OK);
		mb.setText(text);
		mb.setMessage(msg );
		mb.open();
	}
}
