/*
 * An Eclipse editor that manages jar files on a remote server through the client held by the
 * VistaNavegador view, showing ordinary files in an upper table and files whose names start with
 * "backup/" in a lower one. Toolbar buttons and popup menus build small byte requests (list,
 * upload, copy, rename, delete) and send them with ClienteSpgn.solicita under different one-byte
 * codes. Rows are not filled from replies here: each listing line is handed to setItemToPublicar,
 * which parses it, appends a row and re-sorts that table. The upload progress widgets are driven
 * through subiendo, setProgreso and finSubida. The navegador field must be set before any action,
 * and the last upload directory is kept in a properties file between uses.
 */
package velvalix.editors.publicar;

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
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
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
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import spgn.pgn.opc.tag.serverssh.ClienteSpgn;

import velvalix.colores.Colores;
import velvalix.utilidades.Hora;
import velvalix.utilidades.UtilArray;
import velvalix.utilidades.ficheros.Archivo;
import velvalix.view.VistaNavegador;

public class EditorPublicarBck2026_02_26 extends EditorPart{
	
	TreeItem t;
	/**
	 * Icons are loaded lazily by getImagen, shared by every row of a table and released only in
	 * dispose().
	 */
	Image imgJar,imgBck;
	boolean dirty=false;
	private Composite parent;
	private Display display;
	private ToolBar tb;
	private Table tblFile;
	private Table tblBkup;
	private ProgressBar pb;
	private Label lblFilePup;
	private Label lblFileProp;
	/**
	 * True until the first resize of the parent; that first resize triggers the initial file
	 * listing request.
	 */
	private boolean sincroInicial=true;
	/**
	 * Three column titles; both tables are built from header.length, so headerBckup needs at least
	 * as many entries.
	 */
	String[] header={"nombre","dimension", "fecha creacion"};
	String[] headerBckup={"Archivo Respaldo","dimension", "fecha creacion"};
	private VistaNavegador navegador;
	private String ultimoDirPublicado;
	/**
	 * Settings loaded from and stored to the file named by Archivo.getAjustesPublicar(); the key
	 * below holds the last directory a jar was chosen from.
	 */
	Properties ajustes=new Properties();
	final String ajustesDirResuros="dirRecursos";
	
	
	@Override
	public void dispose() {
		super.dispose();
		if(imgJar!=null && !imgJar.isDisposed())
			imgJar.dispose();
		if(imgBck!=null && !imgBck.isDisposed())
			imgBck.dispose();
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
		this.parent=parent;
		// With a null layout nothing is placed automatically; the resize listener below sets every
		// bound by hand.
		parent.setLayout(null);
		display=parent.getDisplay();
		createToolBar(parent);
		SashForm sashForm=new SashForm(parent, SWT.VERTICAL);
		tblFile =new Table(sashForm,SWT.BORDER|SWT.FULL_SELECTION);
		tblFile.setHeaderVisible(true);
		tblFile.setHeaderBackground(Colores.cGris03);
		tblFile.setHeaderForeground(Colores.cBlanco);
		TableColumn t;
		for (int i=0; i<this.header.length; i++) {
			t=new TableColumn(this.tblFile, SWT.NONE);
			t.setText(this.header[i]);
			
			switch (i) {
				case 0:
					t.setWidth(300);
					break;
				case 1:
					t.setWidth(200);
					break;
				case 2:
					t.setWidth(500);
					break;
				case 3: 
					t.setWidth(100);
					break;
				case 4:
					t.setWidth(100);
					break;
				case 5:
					t.setWidth(100);
					break;
			}
		}
		this.tblFile.redraw();
		tblFile.addListener(2097152, e -> System.out.println("he pulsado"));
		tblBkup=new Table(sashForm,SWT.BORDER|SWT.FULL_SELECTION);
		tblBkup.setHeaderVisible(true);
		tblBkup.setHeaderBackground(Colores.cAzulOlombino);
		tblBkup.setHeaderForeground(Colores.cNaranja);
		tblBkup.setBackground(Colores.cGris02);
		tblBkup.setForeground(Colores.cBlanco);
		for (int i=0; i<this.header.length; i++) {
			t=new TableColumn(this.tblBkup, SWT.NONE);
			t.setText(this.headerBckup[i]);
			
			switch (i) {
				case 0:
					t.setWidth(300);
					break;
				case 1:
					t.setWidth(200);
					break;
				case 2:
					t.setWidth(500);
					break;
				case 3: 
					t.setWidth(100);
					break;
				case 4:
					t.setWidth(100);
					break;
				case 5:
					t.setWidth(100);
					break;
			}
		}
		this.tblFile.redraw();
		// Keeps the toolbar as a 20-pixel strip at the top and gives the sash form all remaining
		// height, e.g. a 600-pixel-high parent leaves 580 pixels for the two tables.
		parent.addListener(SWT.Resize, e-> {
			tb.setBounds(0,0,parent.getBounds().width,20);
			Rectangle r=tb.getBounds();
			sashForm.setBounds(0, r.height, parent.getBounds().width, parent.getBounds().height-r.height);
			// la primera vez que se dimensiona se pide la lista de archivos al servidor
			if(sincroInicial==true) {
				// Cleared before the request so later resizes do not ask for the listing again.
				sincroInicial=false;
				try {
					Thread.sleep(1);
					atiendeListenerSincronizaFicheros();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}				
			}
			});
		createMenusTblFile();
		createMenusTblBckup();
	}
	
	
	private void createToolBar(Composite parent) {
		tb=new ToolBar(parent,SWT.NONE);
		tb.setBounds(0, 0, parent.getBounds().width, 20);
		Rectangle rtb=tb.getBounds();
		ToolItem  btnActualizar =new ToolItem(tb, SWT.PUSH|SWT.FLAT);
		// Each button image is owned by its ToolItem and freed by that item's dispose listener.
		Image i = getImage(display,"/icons/spgn/png/actualizarRojo.png16x16.png");
		btnActualizar.setImage(i);
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.addListener(SWT.Selection, e->{
			if(navegador==null) setNavegador(null);
			
			// The request is handed to navegador.ejecutaGrafico from a new thread rather than
			// called directly inside the click handler.
			Thread tr=new Thread() {
				@Override
				public void run() {
					navegador.ejecutaGrafico(()-> atiendeListenerSincronizaFicheros());			
				}
			};
			tr.start();
		});
		btnActualizar.addDisposeListener(e->btnActualizar.getImage().dispose());		
		
		ToolItem  btnSubirCSV =new ToolItem(tb, SWT.PUSH|SWT.FLAT);
		btnSubirCSV.setToolTipText("PUBLICA UN ARCHIVO JAR");
		btnSubirCSV.setImage(getImage(display, "/icons/spgn/treeTag/subirNube16x16.png"));
		btnSubirCSV.addDisposeListener(e->btnSubirCSV.getImage().dispose());
		btnSubirCSV.addListener(SWT.Selection, e->atiendeListernerPublicar());
		
		///PROGRESSBAR
		pb = new ProgressBar(tb,SWT.HORIZONTAL);
		pb.setMinimum(0);
		pb.setMaximum(100);
		Rectangle r=btnSubirCSV.getBounds();
		// The progress bar starts where the upload button ends, 200 pixels wide, and stays hidden
		// until subiendo shows it.
		pb.setBounds(r.width+ r.x, 5, 200, 10);
		pb.setSelection(0);
		pb.setVisible(false); 
		// The percentage label goes right after the bar and the file-name label after that.
		lblFileProp = new Label(tb,SWT.CENTER);
		Rectangle r2=pb.getBounds();
		lblFileProp.setBounds(r2.width + r2.x+5, 0, rtb.width, rtb.height);
		lblFileProp.setVisible(false);
		Rectangle r3=lblFileProp.getBounds();
		lblFilePup = new Label(tb,SWT.LEFT);
		lblFilePup.setBounds(r3.width + r3.x, 0, rtb.width, rtb.height);
		lblFilePup.setVisible(false);
		//FIN DE PROGRESBAR
		tb.addListener(SWT.Resize, e->{
			Rectangle rtbn=tb.getBounds();
			Rectangle rpb=pb.getBounds();
			lblFileProp.setBounds(r2.width + r2.x, 0, 30, rtb.height);
			Rectangle r4=lblFileProp.getBounds();
			lblFilePup.setBounds(r4.width + r4.x, 0, (int)((rtbn.width-(rpb.x+rpb.width))*0.5), rtb.height);
		});
		
	}
	
	private void cargaAjustes() {
		File f =new File(Archivo.getAjustesPublicar());
    	// A missing settings file leaves ajustes as it is, so the previous directory value is
    	// kept.
    	if(!f.exists()) return;
    	try (FileReader fr=new FileReader(f)) {
			ajustes.load(fr);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void guardaAjustes() {
		File f =new File(Archivo.getAjustesPublicar());
    	// The file is created first; if that fails the store step is skipped.
    	if(!f.exists())
    		if(!f.exists())
    			try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
    	try (FileWriter fw=new FileWriter(f)) {
			// Rewrites the whole file with every key currently in ajustes.
			ajustes.store(fw, "");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void atiendeListernerPublicar() {
		cargaAjustes();
		// The stored directory wins; the field is only the fallback when the key is absent.
		this.ultimoDirPublicado=ajustes.getProperty(ajustesDirResuros, this.ultimoDirPublicado);
		FileDialog d=new FileDialog(parent.getShell(), SWT.OPEN);
		d.setFilterExtensions(new String[] {"*.jar","*.JAR"});
		if(this.ultimoDirPublicado!=null && !this.ultimoDirPublicado.isEmpty())
			d.setFilterPath(this.ultimoDirPublicado);
		else
			d.setFilterPath((String)System.getProperties().get("user.home"));
		String pFile = d.open();
		if(pFile== null) return;
		MessageBox mb=new  MessageBox(parent.getShell(), SWT.YES|SWT.NO);
		mb.setText("\u00bfQUIERES PUBLICAR EL ARCHIVO ? ");
		mb.setMessage(d.getFileName());
		int respuesta = mb.open();
		// 64 is the value of SWT.YES; any other answer, including closing the box, cancels the
		// upload.
		if (respuesta != 64) return;
		File f=new File(pFile);
		if(!f.exists()) {
			mb=new  MessageBox(parent.getShell());
			mb.setText("EL ARCHIVO NO EXISTE, ELIGE OTRO DISTINTO");
			mb.open();
			return;
		}
		// The directory is saved only after the user confirms and the file exists, so a cancelled
		// choice does not change the remembered path.
		this.ultimoDirPublicado=d.getFilterPath();
		ajustes.put(ajustesDirResuros, ultimoDirPublicado);
		guardaAjustes();
		// The progress widgets are shown before the file is read; on an IOException finSubida
		// hides them again.
		subiendo("  Subiendo " + f.getName());
		try(FileInputStream fis=new FileInputStream(f)) {
			// The whole file is read into one array so its CRC32 and length can be sent ahead of
			// the content.
			int lenght=(int) f.length();
			System.out.println("La longitud del archivo es "+ lenght);
			byte[] datosArchivo = new byte[lenght];
			fis.read(datosArchivo);
			CRC32 c32=new CRC32();
			c32.update(datosArchivo);
			long crc32= c32.getValue();
			// formato enviado: nombre::crc32::longitud::contenido
			byte[] datos = f.getName().getBytes();
			datos=UtilArray.addAll(datos, "::".getBytes());
			datos=UtilArray.addAll(datos, (crc32 + "").getBytes());
			datos=UtilArray.addAll(datos, "::".getBytes());
			datos=UtilArray.addAll(datos, (lenght + "").getBytes());
			datos=UtilArray.addAll(datos, "::".getBytes());
			datos=UtilArray.addAll(datos,datosArchivo);
			System.out.println("El total de bytes a enviar con informacion y todo es "+ datos.length);
			this.navegador.getCliente().solicita((byte)42, datos);
		} catch (IOException ex) {
			ex.printStackTrace();
			finSubida();
			muestraMsg("ERROR AL PUBLICAR", "NO SE HA PODIDO PUBLICAR EL ARCHIVO " + f.getName());
		}		
	}
	
	public void limpiaTabla() {
		tblFile.removeAll();
		tblBkup.removeAll();
	}
	
	protected void atiendeListenerSincronizaFicheros() {
		if(navegador==null) setNavegador(null);
		// Every request path dereferences navegador, so it must have been set before this runs.
		ClienteSpgn cl=this.navegador.getCliente();
		// When the version check fails no listing is requested and the tables keep their current
		// rows.
		if(!navegador.versionCorrecta(3.2f)) {
			return;
		}
		byte[] datos =new  byte[0];
		// The listing request carries an empty payload; only the code byte selects the operation.
		cl.solicita((byte) 41, datos);
	}
 
	
	private String getStringDeProperties(Properties p) {
		
		// Serialises the properties to text the same way guardaAjustes writes the file; returns
		// null if store fails.
		try (StringWriter sw=new StringWriter()) {
			p.store(sw, "");
			String resultadoString = sw.toString();
			return resultadoString;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads a classpath resource into a new Image owned by the caller; any failure, including a
	 * missing resource, is rethrown as a RuntimeException naming the path.
	 */
	public Image getImage(Display display,String pathImg) {
		try {
			InputStream is = getClass().getResourceAsStream(pathImg);
			Image im=new Image(display,is);
			is.close();
			return im;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image with name ["
					+ pathImg + "]", e);
		}
	}

	public VistaNavegador getNavegador() {
		return navegador;
	}

	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}

	@Override
	public void setFocus() {
	}
	
	

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public boolean isDirty() {
		return false;
	}
	
	public void setItemToPublicar(String strFile) {
		String[] prop = strFile.split("%%");
		Table tbl;
		if (prop.length >= 3) {
			if(prop[0]==null) return; //si no viene el nombre no podemos hacer nada
			// The "backup/" prefix chooses the lower table and is stripped from the shown name;
			// the delete menu adds it back.
			if(prop[0].startsWith("backup/"))  tbl=tblBkup; else tbl=tblFile;
			TableItem t = addItemFinalTabla(tbl);
			// Each column is filled in its own try, so a bad size still lets the name and date be
			// set.
			try {
				if (prop[0] != null) {
					t.setText(0, prop[0].replace("backup/", ""));
					Image img = getImagen(prop[0]);
					t.setImage(0, img);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (prop[1] != null) {
					long sizeBytes = Long.parseLong(prop[1]);
					// Integer division by 10000 runs first, so the megabyte figure is truncated to
					// two decimals: 1234567 bytes gives 123, then 1.23.
					float sizeMegas = (float) (sizeBytes / 10000 / 100f);
					t.setText(1, sizeBytes + "B [" + sizeMegas + "MB]");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (prop[2] != null) {
					t.setText(2, Hora.formateaFechaTimeStamp(Long.parseLong(prop[2])));
					// The table is re-sorted after every added row, not once per listing.
					this.ordenaPorFechaModificacion(tbl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	    	    
	/**
	 * Orders rows by the text of column 2, largest string first: for each i from the bottom, any
	 * earlier row whose text is less than or equal to row i's is swapped with it, leaving row i
	 * with the smallest text of rows 0..i. Only the three text columns are exchanged.
	 */
	private void ordenaPorFechaModificacion(Table tbl) {
		for(int i=tbl.getItemCount()-1;i>0;i--)
			for(int j=i-1;j>=0;j--) {
				TableItem t_i = tbl.getItem(i);
				TableItem t_j = tbl.getItem(j);
				int c=t_j.getText(2).compareTo(t_i.getText(2));	
				if(c<1) {
					for(int k=0;k<=2;k++) {
						String t1=t_i.getText(k);
						String t2=t_j.getText(k);
						t_i.setText(k, t2);
						t_j.setText(k, t1);
					}
				}
			}
	}
	    
	    
	    
	
	/**
	 * Names ending in ".jar" get the backup or jar icon by prefix; any other name gets imgJar as
	 * it stands, which may still be null.
	 */
	private Image getImagen(String nFichero) {
		
		if(nFichero.endsWith(".jar"))
			if(nFichero.startsWith("backup/")) {
				if(imgBck==null) imgBck=getImage(display, "/icons/spgn/treeBBDD/bbdd16x16.png");
				return imgBck;
			}else {
				if(imgJar==null) imgJar=getImage(display, "/icons/spgn/publicar/archivoJar32x32.png");
				return imgJar;
			}
		return imgJar;
	}



	private TableItem addItemFinalTabla(Table tbl) {
	   // Inserting at getItemCount() appends the new row at the end.
	   int pos=tbl.getItemCount();
	   TableItem t=new TableItem(tbl, SWT.NONE,pos);
	   return t;
		
	}
	
	/**
	 * Resets the bar to 0, shows "0%" and the given text, and makes all three widgets visible.
	 */
	public void subiendo(String nFichero) {
		pb.setSelection(0);	
		pb.setVisible(true);
		lblFilePup.setText(nFichero);
		lblFilePup.setVisible(true);
		lblFileProp.setText("0%");
		lblFileProp.setVisible(true);
	}
	
	public void finSubida() {
		pb.setSelection(0);	
		pb.setVisible(false);
		lblFilePup.setText("");
		lblFilePup.setVisible(false);
		lblFileProp.setText("0%");
		lblFileProp.setVisible(false);
	}
	
	public ProgressBar getProgresBar() {
		// Returns null once the bar is disposed, so callers outside the UI must check before using
		// it.
		if(pb.isDisposed()) return null;
		return pb;
	}

	/**
	 * Both widgets are checked for disposal, so late progress updates after the editor closes are
	 * ignored; e.g. 45 sets the bar to 45 and the label to "45%".
	 */
	public void setProgreso(int pro) {
		if(pb!=null && !pb.isDisposed())pb.setSelection(pro);
		if(this.lblFileProp!=null && !lblFileProp.isDisposed()) this.lblFileProp.setText(pro + "%");
		}

	private void createMenusTblBckup() {
		Menu menuBackup = new Menu(tblBkup.getShell(),SWT.POP_UP);
		MenuItem eliminar = new MenuItem(menuBackup, SWT.PUSH);
		eliminar.setText("Eliminar archivo");
		this.tblBkup.setMenu(menuBackup);
		// Backup rows show names without the prefix, so "backup/" is passed to rebuild the full
		// server name.
		eliminar.addListener(SWT.Selection, e->atiendeListenerEliminaArchivoPublicado(tblBkup,"backup/"));
	}	
	
	private void createMenusTblFile() {
		Menu menuFile = new Menu(tblFile.getShell(),SWT.POP_UP);
		MenuItem copiar = new MenuItem(menuFile, SWT.PUSH);
		copiar.setText("Copiar archivo");
		MenuItem renombrar = new MenuItem(menuFile, SWT.PUSH);
		renombrar.setText("Cambiar nombre");
		MenuItem eliminar = new MenuItem(menuFile, SWT.PUSH);
		eliminar.setText("Eliminar archivo");
		this.tblFile.setMenu(menuFile);
		copiar.addListener(SWT.Selection, e->atiendeListenerCopiarPublicado());
		eliminar.addListener(SWT.Selection, e->atiendeListenerEliminaArchivoPublicado(tblFile,""));
		renombrar.addListener(SWT.Selection, e->atiendeListenerRenombrarPublicado());

		
		menuFile.addMenuListener(new MenuAdapter() {

			@Override
			public void menuShown(MenuEvent e) {
				;
			}

			
			@Override
			public void menuHidden(MenuEvent e) {
				;
			};
		});
		

		

	}

	private void atiendeListenerRenombrarPublicado() {
		// Exactly one selected row is required; none or several only shows an error box.
		switch(tblFile.getSelectionCount()) {
		case 0:
			MessageBox mb=new  MessageBox(parent.getShell(), SWT.OK);
			mb.setText("ERROR DE SELECCION");
			mb.setMessage("DEBES SELECCIONAR UN ARCHIVO");
			mb.open();
			return;
		case 1:
			TableItem ti=tblFile.getItem(tblFile.getSelectionIndex());
			String nOriginal=ti.getText();
			InputDialog dlg=new InputDialog(parent.getShell(), 
					"CAMBIAR EL NOMBRE ","ESCRIBE EL NUEVO NOMBRE",nOriginal ,null);
			int valor=dlg.open();
			// InputDialog.open returns 0 for the OK button.
			if(valor==0) {  //OK
				String nNuevo= dlg.getValue();
				// The extension is appended when missing, so typing "app" renames to "app.jar".
				if(!nNuevo.endsWith(".jar")) nNuevo= nNuevo+".jar";
				// The comparison ignores case, so "App.jar" against "app.jar" counts as the same
				// name and nothing is sent.
				if(nOriginal.toUpperCase().equals(nNuevo.toUpperCase())) {
					mb=new  MessageBox(parent.getShell(), SWT.OK);
					mb.setText("IGUAL NOMBRE DE ARCHIVO");
					mb.setMessage("EL NUEVO NOMBRE ES IGUAL AL ANTERIOR, NO SE REALIZARA NINGUNA ACCION");
					mb.open();
					return;
				}
				// The request payload is "old::new" in the platform default charset.
				String datos=nOriginal + "::" +nNuevo;
				this.navegador.getCliente().solicita((byte)46, datos.getBytes());
			}
			return;
		default:
			mb=new  MessageBox(parent.getShell(), SWT.OK);
			mb.setText("ERROR DE SELECCION");
			mb.setMessage("DEBES SELECCIONAR UNICAMENTE UN ARCHIVO");
			mb.open();
			return;

		}
	}


	private void atiendeListenerEliminaArchivoPublicado(Table tbl, String par) {
		// Only the first selected row is used; with no selection nothing happens.
		int index=tbl.getSelectionIndex();
		if(index<0) return;
		String nEliminar=par + tbl.getItem(index).getText();
		MessageBox mb=new  MessageBox(parent.getShell(), SWT.YES|SWT.NO);
		mb.setText("\u00bfQUIERES ELIMINAR EL ARCHIVO ? ");
		mb.setMessage(nEliminar);
		int respuesta=mb.open();
		// 64 is SWT.YES; any other answer leaves the file in place.
		if (respuesta!=64) return;
		this.navegador.getCliente().solicita((byte)45, nEliminar.getBytes());
	}

	private void atiendeListenerCopiarPublicado() {
		switch(tblFile.getSelectionCount()) {
		case 0:
			MessageBox mb=new  MessageBox(parent.getShell(), SWT.OK);
			mb.setText("ERROR DE SELECCION");
			mb.setMessage("DEBES SELECCIONAR UN ARCHIVO");
			mb.open();
			return;
		case 1:
			TableItem ti=tblFile.getItem(tblFile.getSelectionIndex());
			String nombre = ti.getText();
			// replace removes every ".jar" in the name, not only the suffix, before the copy
			// suffix is added.
			String nuevoNombre=nombre.replace(".jar", "")+"_Copia.jar";
			boolean coincidencia=false;
			DecimalFormat d=new DecimalFormat("000");
			// busca un nombre de copia que no exista ya en la tabla
			for(int i=1;i<=1000;i++) {
				for(int j=0;j<tblFile.getItemCount();j++) {
					String nAct=tblFile.getItem(j).getText();
					if(nuevoNombre.equals(nAct)) {
						coincidencia=true;
						break;
					}
				}
				if(coincidencia==false) break;
				nuevoNombre=nombre.replace(".jar", "")+"_Copia_" +d.format(i)+".jar";
				coincidencia=false;
			}
			InputDialog dlg=new InputDialog(parent.getShell(), 
					"CAMBIAR EL NOMBRE ","ESCRIBE EL NUEVO NOMBRE",nuevoNombre ,null);
			int valor=dlg.open();
			if(valor==0) {  //OK
				// The user may edit the proposed name; the payload is "original::edited" and no
				// .jar extension is added here.
				String datos=nombre + "::" +dlg.getValue();
				this.navegador.getCliente().solicita((byte)44, datos.getBytes());
			}
					
			return;
		default:
			mb=new  MessageBox(parent.getShell(), SWT.OK);
			mb.setText("ERROR DE SELECCION");
			mb.setMessage("DEBES SELECCIONAR UNICAMENTE UN ARCHIVO");
			mb.open();
			return;

		}
		
	}

	/**
	 * Opens a modal OK box on the editor's shell, so it must run on the UI thread.
	 */
	public void muestraMsg(String text, String msg) {
		MessageBox mb=new  MessageBox(parent.getShell(), SWT.OK);
		mb.setText(text);
		mb.setMessage(msg);
		mb.open();
		
	}
	
	
}
