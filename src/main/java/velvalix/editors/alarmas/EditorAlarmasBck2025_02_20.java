/*
 * Two SWT tables stacked in a vertical sash, alarms above and rules below, under a one-button
 * toolbar that the resize listener keeps in a 25-pixel strip along the top. The refresh button
 * sends request 32 through the client of the VistaNavegador field and blanks the alarm cells.
 * Replies are applied row by row through setItemtoAlarma, which grows the table up to each id.
 * Saving turns rows whose data is Boolean true into Properties text joined by "::", sends it as
 * request 33 and blanks the cells again. setNavegador must be called before refresh or save, since
 * both go through that field.
 */
package velvalix.editors.alarmas;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import velvalix.colores.Colores;
import velvalix.view.VistaNavegador;

public class EditorAlarmasBck2025_02_20 extends EditorPart   {

	/**
	 * Read by isDirty and changed here only through setDirty, so every change also fires
	 * PROP_DIRTY.
	 */
	boolean dirty = false;

	private ToolBar tb;

	private Color colorFondoBBDD;

	private ToolItem  btnActualizar;

	private   VistaNavegador navegador;

	private Display display; 
	private Table tbl;
	/**
	 * Index i is table column i and also the Properties key for that column on save and load.
	 * Column 0 holds the row id and is never sent under its header.
	 */
	String header [] =   {	"ALARMAS" ,  "habilitada", "descripcion", "nivel",   "repetir", "minutos"}; 

	/**
	 * Used on save when a cell in the same column is empty; index 0 is never read because the save
	 * loop starts at column 1.
	 */
	String valoresDefecto [] =   {	"id" , "no",            "descripcion", "1",     "no",      "1"}; 


    private Table tblReglas;
	
	String headerReglas [] =   {	"REGLAS" ,  "habilitada", "descripcion", "Alar/Nivel", "rangos", "cuenta", "emails", "retardo", "repetir"}; 

	String valoresDefectoReglas [] =   {	"regla" , "no",   "descripcion", "A",        "1",      "cuenta",  "ejemplo@ejemplo",  "" + 	30 	, "Si"}; 




 	/**
 	 * Row backgrounds chosen from column 1: "si" gets cAlarmaHabil, any other value gets
 	 * cAlarmaInhabil.
 	 */
 	Color cAlarmaHabil = Colores.cVerdeConectado;
 	Color cAlarmaInhabil = Colores.cGris03;

 	private Image imagenActualizar;

 	private Image imgActiva;




	/**
	 * Sends the alarms and clears the dirty flag straight away, without waiting for any reply.
	 */
	public void doSave(IProgressMonitor monitor) {
 	    listenerModificaAlarmas();
 	    setDirty(false);
	}
  

	public void doSaveAs() {
	}

	/**
	 * Only rows whose data is Boolean true are sent; each becomes a Properties with id set to its
	 * row index plus columns 1 to 5. For example, row 2 with an empty minutos cell is sent with
	 * id=2 and minutos=1.
	 */
	private void listenerModificaAlarmas(){
		String resultado ="";
		boolean primer = true; 
		
		for (int fila = 0; fila < tbl.getItemCount(); fila++) {
 			TableItem t = tbl.getItem(fila);
			
 			if (t!=null && t.getData()instanceof Boolean ) {
 				
 				Boolean d =  (Boolean)t.getData();
			
 				if (d.booleanValue()) {
 				
		 			Properties p = new Properties();

		 			p.put("id", fila + ""  );

					for (int col = 1; col < header.length; col++) {
						String key = header[col];
						String valor = t.getText(col);
						
						if (valor==null || valor.isEmpty()) {
							valor = valoresDefecto[col];
						}
						p.put(key, valor);
					}
					
					// las alarmas se envian separadas por "::"
	 				if (!primer) resultado +="::"; 
	 				primer = false;
	 				try (    	 StringWriter sw  = new StringWriter();){
	 					p.store(sw, "");
	 					resultado+=sw.toString();
					} catch (IOException e) {
  						e.printStackTrace();
					}
 				}
			}
		}
		// getBytes() with no argument encodes in the platform default charset.
		navegador.getCliente().solicita((byte) 33  , resultado.getBytes());
		 	
		borraTabla();
		
 	}

 
	@Override
	public void init(IEditorSite site, IEditorInput input)  throws PartInitException {
		setSite(site);
		setInput(input);

 		
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
	
	@Override
	public void createPartControl(Composite parent) {
 		// No layout, because the resize listener below places the toolbar and sash by hand.
 		parent.setLayout(null);
		display = parent.getDisplay();
		
 		SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
        
        
        
        
        
		tbl = new Table(sashForm, SWT.BORDER );
		tbl.setHeaderVisible(true);
        tbl.setHeaderBackground(Colores.cRojo);
		
 		tbl.setLinesVisible(true);
   		for (int i = 0; i < header.length; i++) {
			TableColumn t = new TableColumn(tbl, SWT.NONE);
			t.setText(header[i]);
 		  	switch (i) {
   			case 0: t.setWidth(100); break;
   			case 1: t.setWidth(100); break;
   			case 2: t.setWidth(500); break;
   			case 3: t.setWidth(100); break;
   			case 4: t.setWidth(100); break;
   			case 5: t.setWidth(100); break;
 
  			}
		}
		
   		tbl.redraw();




   		
   		
 		// The toolbar is a child of parent, not of the sash, so the sash holds only the two
 		// tables, in order of creation.
 		createToolBar(parent);

 		
 		
 		tblReglas = new Table(sashForm, SWT.BORDER );
 		tblReglas.setHeaderVisible(true);
 		tblReglas.setHeaderBackground(Colores.cNaranja);
		
 		tblReglas.setLinesVisible(true);
   		for (int i = 0; i < headerReglas.length; i++) {
			TableColumn t = new TableColumn(tblReglas, SWT.NONE);
			t.setText(headerReglas[i]);
 		  	switch (i) {
   			case 0: t.setWidth(100); break;
   			case 1: t.setWidth(100); break;
   			case 2: t.setWidth(100); break;
   			case 3: t.setWidth(100); break;
   			case 4: t.setWidth(100); break;
   			case 5: t.setWidth(100); break;
   			default:
 				t.setWidth(100);
 				break;
  			}
		}
		
   		tblReglas.redraw();

   		
   		addListenerTabla();
   		
    	 addItemFinalTablaReglas();
    	 
    	// Until the first resize event this code sets no bounds for either widget.
    	parent.addListener(SWT.Resize,e -> {
    		sashForm.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height -25);
     		tb.setBounds(0, 0, parent.getBounds().width, 25);
     	});

    }
    


 	 private void createToolBar(Composite parent) {
 		 tb = new ToolBar(parent, SWT.BORDER);
    	tb.setLayout(new FillLayout());
		tb.setBackground(colorFondoBBDD);

    	 btnActualizar = new ToolItem(tb, 8388616);
    	  
  	   // Loaded once and kept in the field; the dispose listener below frees it with the button.
  	   if (imagenActualizar==null) {
  	    	imagenActualizar = getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
     	 }
    	 	 
 		btnActualizar.setToolTipText("REFRESCAR");  
  		btnActualizar.setImage(imagenActualizar);
    	 btnActualizar.addListener(SWT.Selection, e -> {
				if (!(getNavegador()!=null)) setNavegador(null);
				listenerSincroAlarmas();
 	    });
 	     
  		 btnActualizar.addDisposeListener((e) -> { btnActualizar.getImage().dispose(); });
   		 
    	 tb.pack();
   	   	 
 	} 
    
 	/**
 	 * Any failure, including a missing resource, is rethrown as a RuntimeException that names the
 	 * path.
 	 */
 	public Image getImage(Display display , String pathImg) {
 		try {
 			InputStream is = this.getClass().getResourceAsStream(pathImg);
 		    Image im = new Image(display, is);
 		    is.close();
 		    
 		    return im;
 		} catch (Exception e) {
		    throw new RuntimeException("Unable to load image with name [" + pathImg + "]", e);
 		}
 	} 	
   
 	private void listenerSincroAlarmas(  ) {
  		navegador.getCliente().solicita((byte) 32 ,null);
  		borraTabla();
 	}
  
 	/**
 	 * Column 0, each row's data and the row count stay; only column 0's icon and the text of
 	 * columns 1 onward are cleared.
 	 */
 	private void borraTabla() {
 		for (int fila = 0; fila < tbl.getItemCount(); fila++) {
 			TableItem t = tbl.getItem(fila);
  			t.setImage(0, null);
 			for (int col = 1; col < header.length; col++) {
 				t.setText(col, "");
			}
 		}
 	}


  	private VistaNavegador getNavegador() {
 		return navegador;
 	}

 	@Override
	public void setFocus() {
	}

 	/**
 	 * imagenActualizar is not freed here; the button's dispose listener frees it.
 	 */
 	@Override
	public void dispose() {
 		if (imgActiva != null) {
 			imgActiva.dispose();
 		}
		super.dispose();
	}

 	public void setNavegador(VistaNavegador navegador) {
		 this.navegador=navegador;
 	 
 	}

 	/**
 	 * A missing id returns at once, and a non-numeric id only prints a stack trace. For id 3 on a
 	 * one-row table, rows 1, 2 and 3 are added first. activa "true" sets the icon, any other
 	 * non-null value clears it, and an absent activa leaves it as it was.
 	 */
 	public void setItemtoAlarma(Properties p) {
 		
 		String idS = p.getProperty("id",null);
 		String activa = p.getProperty("activa",null);

 		if (idS==null) {
 			return;
 		}	 		
 			 		
 		try {
  			 int id = Integer.parseInt(idS);
 		
   	 		while (id>=tbl.getItemCount()) {
   	 			addItemFinalTabla();
 			} 
  
  			
 			TableItem tI = tbl.getItem(id);
  			
  			tI.setData(false);
  			
  			
  			if (activa!=null) {
  				if (activa.equals("true")) {
  		  			
  		  			if (imgActiva==null) {		  			 
  		  				imgActiva = getImage(display, "/icons/spgn/png/baliza16x16.png");
  		  	     	 }
  					
   					tI.setImage(0, imgActiva);  		  			 
  		  			
  		  		} else {
  		  			tI.setImage(0, null);
  		  		} 
  			}
   			
   
 		
 			// Each header key is looked up directly in p, and its value replaces the cell text.
 			for (int i = 1; i < header.length; i++) {
				String valor =   (String)p.get(header[i]); 
 				tI.setText(i, valor);
   
 				if (i==1) {
 					if (valor.equals("si")) tI.setBackground(cAlarmaHabil);
 					else tI.setBackground(cAlarmaInhabil);
 				}
 			}
  
 			
 			
		} catch (NumberFormatException e) {   
 			e.printStackTrace();
 		}
 			 
 	}
  
 	/**
 	 * Appended rows show their index in column 0 and start with data false.
 	 */
 	void addItemFinalTabla() {
 		 int pos = tbl.getItemCount();
 		 TableItem t = new TableItem(tbl, SWT.NONE, pos);		 
 		 t.setText(0, pos+"");
 		 t.setData(false);
 	}
 	
  	void addItemFinalTablaReglas() {
 		// Labels are one-based with at least two digits: pos 0 gives "Regla01", pos 9 gives
 		// "Regla10", pos 99 gives "Regla100".
 		DecimalFormat d = new DecimalFormat("00");
 		int pos = tblReglas.getItemCount();
 		TableItem t = new TableItem(tblReglas, SWT.NONE, pos);		 
 		t.setText(0, "Regla" + d.format(pos + 1) );
  		t.setData(false);
  	}
 	
 	private void addListenerTabla() {
	}
 
	public void setDirty(boolean dirty) {
 		this.dirty = dirty;
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	public boolean isDirty() {
 		return dirty;
	}


}
