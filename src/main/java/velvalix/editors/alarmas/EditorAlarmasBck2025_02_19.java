/*
 * An Eclipse editor that shows a table of alarms and lets the user edit it in place, plus a second
 * rules table that only gets headers and column widths. The refresh button sends request 32
 * through the navigator's client and empties the alarm rows. Replies are expected to come back
 * through setItemtoAlarma, which grows the table and fills one row per id. Clicking a cell opens a
 * check or text editor. A changed value turns its row blue, sets the row's data flag to true and
 * marks the editor dirty. Saving sends only the flagged rows as request 33, then empties the rows
 * again.
 */
package velvalix.editors.alarmas;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import velvalix.colores.Colores;
import velvalix.view.VistaNavegador;

public class EditorAlarmasBck2025_02_19 extends EditorPart {
	/**
	 * Returned by isDirty; change it only through setDirty so the workbench is told.
	 */
	boolean dirty = false;
	private ToolBar tb;
	private Color colorFondoBBDD;
	private ToolItem btnActualizar;
	private VistaNavegador navegador;
	private Display display;
	private Composite compGen;
	private Table tbl;
	/**
	 * Column names of the alarm table, also used as the Properties keys when saving and loading;
	 * index 0 is the id column, which always holds the row index.
	 */
	String[] header = {"id","habilitada","descripcion", "nivel", "repetir","minutos"};
	/**
	 * Per-column defaults with the same indexing as header, used when a cell is empty on save or
	 * after an edit.
	 */
	String[] valoresDefecto = {"id","no","descripcion", "1", "no","1"};
	private Table tblReglas;
	String[] headerReglas = {"nombre","habilitada","descripcion", "Alar/Nivel","rangos","cuenta","emails","retardo","repetir"};
	String[] valoresDefectoReglas = {"nombre","no","descripcion", "a", "1","cuenta","ejemplo@ejemplo","30","Si"};
	/**
	 * Row background chosen in setItemtoAlarma: the first when column 1 is exactly "si", the
	 * second for any other value.
	 */
	Color cAlarmaHabil = Colores.cVerdeConectado;
	Color cAlarmaInhabil = Colores.cGris03;
	/**
	 * Both images are loaded on first use; imagenActualizar is disposed with its tool item,
	 * imgActiva in dispose().
	 */
	private Image imagenActualizar;
	private Image imgActiva;
	
	public EditorAlarmasBck2025_02_19() {
	
    }
	
	/**
	 * The dirty flag is cleared right after the request is sent, without waiting for any reply.
	 */
	public void doSave(IProgressMonitor monitor) {	
		listenerModificaAlarmas();
		setDirty(false);
	}
	
	public void doSaveAs() {
	}
	
	/**
	 * Only rows whose data is Boolean true are sent, and ponValor sets that flag when a value
	 * changes. For each such row, column 0 is replaced by the row index and empty cells take their
	 * defaults. Example: if rows 0 and 2 are flagged, the payload is the store() text of row 0,
	 * then "::", then that of row 2.
	 */
	private void listenerModificaAlarmas() {
		// por cada celda fuera de editor recuperar todos los datos en cada fila
		boolean primer = true;
		String resultado = "";
		for (int fila = 0; fila < tbl.getItemCount(); fila++) {
			TableItem t = tbl.getItem(fila);
			if (t != null && t.getData() instanceof Boolean && (boolean) t.getData()) {
				Properties p = new Properties();
				p.put(header[0], ""+fila); // La primera es ID
				for (int col = 1; col < header.length; col++) {
					String key = header[col];
					String valor = t.getText(col);			
					// si es vacio poner defecto
					if (valor == null || valor.isEmpty()) {
						valor = valoresDefecto[col];
					}				
					p.put(key, valor);
				}
				// The separator goes only between blocks, never before the first one.
				if(!primer) {
					resultado += "::";
				}
				primer = false;
				try (StringWriter sw = new StringWriter()) {
					p.store(sw, "");
					resultado += sw.toString();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The payload is encoded with the platform default charset; if no row is flagged, an empty
		// payload is sent.
		navegador.getCliente().solicita((byte) 33, resultado.getBytes());
		borraTabla();
	}
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	
	@SuppressWarnings("static-access")
	public void createPartControl(Composite parent) {
		// With no layout, the resize listener at the end places the children by hand: the toolbar
		// in the top 25 pixels and compGen below it.
		parent.setLayout(null);
		display = parent.getDisplay();
		
		// FillLayout stacks the alarm table and the rules table and gives them equal height.
		compGen = new Composite(parent, SWT.NONE);
		compGen.setLayout(new FillLayout(SWT.VERTICAL));
		tbl = new Table(compGen, SWT.BORDER);
		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);
		for (int i = 0; i < header.length; i++) {
		    TableColumn t = new TableColumn(tbl, SWT.NORMAL);
		    t.setText(header[i]);
		    switch (i) {
			case 0:
				t.setWidth(100);
				break;
			case 1:
				t.setWidth(100);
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
		tbl.redraw();
		createToolBar(parent);
		// Only the alarm table gets the click-to-edit listener; the rules table stays read-only.
		addListenerTabla();
		tblReglas = new Table(compGen, SWT.BORDER);
		tblReglas.setHeaderVisible(true);
		tblReglas.setLinesVisible(true);
		// The switch covers indexes 0 to 5, so rules columns 6 to 8 keep the default width.
		for (int i = 0; i < headerReglas.length; i++) {
		    TableColumn t = new TableColumn(tblReglas, SWT.NORMAL);
		    t.setText(headerReglas[i]);
		    switch (i) {
			case 0:
				t.setWidth(100);
				break;
			case 1:
				t.setWidth(100);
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
		tbl.redraw();
		// Nothing is positioned until the parent's first Resize event.
		parent.addListener(SWT.Resize, e -> { 
			compGen.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height - 25);
			tb.setBounds(0, 0,  parent.getBounds().width, 25);
		});

	}
		
	private void createToolBar(Composite parent) {
		tb = new ToolBar(parent, SWT.BORDER);
		tb.setLayout(new FillLayout());
		tb.setBackground(colorFondoBBDD);
		btnActualizar = new ToolItem(tb, SWT.FLAT | SWT.PUSH);
		if (imagenActualizar == null) {
			imagenActualizar = getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		}
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.setImage(imagenActualizar);
		// A click asks the server for the alarm list again through listenerSincroAlarmas.
		btnActualizar.addListener(SWT.Selection, e -> {
			if (getNavegador() == null) {
				setNavegador(null);			
			}
			listenerSincroAlarmas();
		});
		btnActualizar.addDisposeListener(e -> {
			btnActualizar.getImage().dispose();
		});
		tb.pack(); 	
	}

	/**
	 * Loads a classpath image; any failure while loading is rethrown as a RuntimeException that
	 * names the path.
	 */
	public Image getImage(Display display, String pathImg) {
	    try {
	        InputStream is = getClass().getResourceAsStream(pathImg);
	        Image im = new Image(display, is);
	        is.close();
	        return im;
	    } catch (Exception e) {
	        throw new RuntimeException("Unable to load image with name [" + pathImg + "]",e);
	    }
	}
	
	/**
	 * Request 32 has no payload; the rows are emptied so that the replies handled by
	 * setItemtoAlarma can refill them.
	 */
	private void listenerSincroAlarmas() {
		navegador.getCliente().solicita((byte) 32, null);
		borraTabla();
	}

	/**
	 * Keeps the rows and their id column, and clears the image and columns 1 to 5; the background
	 * and data flags are left as they are.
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
	public void dispose() {
		if (imgActiva != null) {
			imgActiva.dispose();
		}
		super.dispose();
	}
	public void setFocus() {
	}

	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}

	/**
	 * Expects "id" to be a row index, "activa" to be optional, and a value for each key from
	 * habilitada to minutos. A missing id returns at once; a non-numeric one is printed and
	 * ignored. Example: id "3" on an empty table appends rows 0 to 3 and fills row 3. The row's
	 * data is reset to false, so loaded values count as unmodified. Only "true" shows the beacon
	 * image, any other value of activa clears it, and an absent activa leaves the image as it is.
	 */
	public void setItemtoAlarma(Properties p) {
		String idS = p.getProperty("id");
		String activa = p.getProperty("activa");
		if (idS == null) {
			return;
		}
		try {
			int id = Integer.parseInt(idS);
			// Si el ID cae fuera de la zona del TBL añadir tantos
			// items al final hasta que cubra el id
			while(id >= tbl.getItemCount()) {
				addItemFinalTabla();
			}
			TableItem tI = tbl.getItem(id);
			tI.setData(false);
			if (activa != null) {
				if (activa.equals("true")) {
					if (imgActiva == null) {
						imgActiva = getImage(display, "/icons/spgn/png/baliza16x16.png");
					}
					tI.setImage(0, imgActiva);
				} else {
					tI.setImage(0, null);
				}
			}
			
			for (int i = 1; i < header.length; i++) {
				String key = header[i];
				String valor = (String)p.get(key);
				tI.setText(i, valor); 
				if (i ==1) {
					if (valor.equals("si")) {
						tI.setBackground(cAlarmaHabil);
					} else {
						tI.setBackground(cAlarmaInhabil);
					}
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The new row's column 0 shows its index, which matches the id that save and load use for it.
	 */
	private void addItemFinalTabla() {
		int pos = tbl.getItemCount();
		TableItem t = new TableItem (tbl, SWT.NONE,pos);
		t.setText(0, ""+pos);
		t.setData(false);
	}

	/**
	 * One TableEditor is shared by every cell. The mouse-down hit test runs from the top visible
	 * row and stops at the first row whose cells miss the client area. Column 0 is never tested,
	 * so the id cannot be edited.
	 */
	private void addListenerTabla() {
		// action on click edit cell
		final TableEditor editor = new TableEditor(tbl);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		tbl.addListener(SWT.MouseDown, new Listener() {
		    @Override
		    public void handleEvent(Event event) {
		        Rectangle clientArea = tbl.getClientArea();
		        Point pt = new Point(event.x, event.y);
		        int index = tbl.getTopIndex();
		        while (index < tbl.getItemCount()) {
		            boolean visible = false;
		            final TableItem item = tbl.getItem(index);
		            for (int i = 1; i < tbl.getColumnCount(); i++) {
		                Rectangle rect = item.getBounds(i);
		                if (rect.contains(pt)) {
		                    tbl.showItem(item);
		                    final int column = i;  
		    		        switch (column) {
							case 1:
								// Columns 1 and 4 take only "si" or "no".
								setEditorCheck(editor, column, index, item,"si","no");
								break;
							case 2:
								// Forbidding "::" keeps a description from clashing with the block
								// separator used when saving; "%%", "&", "<" and ">" are rejected
								// too.
								setEditorTexto(editor, column, index, item, "^(?!.*(::|%%))[^&<>]*$");
								break;
							case 3:
								// Positive integer without a leading zero: "12" passes, "0" and
								// "012" fail.
								setEditorTexto(editor, column, index, item, "^[1-9][0-9]*$");
								break;
							case 4:
								setEditorCheck(editor, column, index, item,"si","no");
								break;
							case 5:
								setEditorTexto(editor, column, index, item, "^[1-9][0-9]*$");
								break;
								// Reached only for a column index above 5.
								default:
									setEditorTexto(editor, column, index, item, "");
							}
		                    return;
		                }
		                if (!visible && rect.intersects(clientArea)) {
		                    visible = true;
		                }
		            }
		            if (!visible) {
		            	return;
		            }
		            index++;
		        }
		    }
		});
		
	}


	/**
	 * A Text control over the cell commits on focus out, Return and both Tabs, and Escape discards
	 * the edit. Return and Tab then open the neighbouring cell with a simulated click.
	 */
	private void setEditorTexto(final TableEditor editor, final int column, final int fila, final TableItem item, final String patron) {
        final Text text = new Text(tbl, SWT.NONE);
        Listener textListener = new Listener() {
          public void handleEvent(final Event e) {
        	String valor = "";
            switch (e.type) {
            case SWT.FocusOut:
            	ponValor(item, text.getText(), column, patron);
                // ponValor must run before dispose because it reads the Text's contents.
                text.dispose();
            	break;
            case SWT.Traverse:
              switch (e.detail) {
              case SWT.TRAVERSE_RETURN:
            	ponValor(item, text.getText(), column, patron);
            	disparaEventoCeldaSiguiente(column, fila);
                text.dispose();
                e.doit = false;
                break;
              case SWT.TRAVERSE_ESCAPE:
                text.dispose();
                e.doit = false;
                break;
              case SWT.TRAVERSE_TAB_NEXT:
                ponValor(item, text.getText(), column, patron);
                disparaEventoCeldaSiguiente(column, fila);
                text.dispose();
                e.doit = false;
                break;
              case SWT.TRAVERSE_TAB_PREVIOUS:
            	ponValor(item, text.getText(), column, patron);
                disparaEventoCeldaAnterior(column, fila);
                text.dispose();
                e.doit = false;
                break;
              }
              break;
            }
          }
          /**
           * Comprueba si es valido y lo setea, sino pone el valor anterio (si existia)
           * @param item
           * @param txt
           * @param column
           * @param patron
           */
          private void ponValor(final TableItem item, String txt, int column, String patron) {
	          // comprobar si corresponde y sino dejar el anterior
	          if (!txt.matches(patron)) {
	        	  // Invalid input keeps a non-empty previous value. Otherwise it falls back to the
	        	  // default. Example in column 3: "abc" over "5" stays "5", and over an empty cell
	        	  // it becomes "1".
	        	  String valorAnterior = item.getText(column);
	        	  if (valorAnterior != null && !valorAnterior.isEmpty()) {
	        		  return;
	        	  }
	        	  txt = "";
	          }
	          String valor = txt;
	          if (valor.isEmpty()) {
	        	  valor= valoresDefecto[column];
	          }
	          
	          // Comparing with the current text means confirming an unchanged value neither flags
	          // the row nor sets dirty.
	          if (!valor.equals(item.getText(column))) {
	        	  item.setBackground(Colores.cAzulConectado);
	        	  item.setData(true);
	        	  setDirty(true);
	          }
	          item.setText(column, valor);
          }
        };
        text.addListener(SWT.FocusOut, textListener);
        text.addListener(SWT.Traverse, textListener);
        editor.setEditor(text, item, column);

        text.setText(item.getText(column));
        text.selectAll();
        text.setFocus();
        // Colouring on KeyUp is only a hint and blocks nothing; an empty pattern turns it off.
        text.addListener(SWT.KeyUp, e -> {
        	if (patron == null || patron.isEmpty()) {
        		return;
        	}
        	if (text.getText().length() == 0) {
   			 text.setBackground(Colores.cRojo);
        	} else {
        		String valor = text.getText();
        		if (column != 2) { // descripción es distinta
        			if (!valor.matches(patron)) {
        				text.setBackground(Colores.cRojo);
        			} else {
        				text.setBackground(Colores.cBlanco);
        			}
        		} else {
        			// In the description column, whitespace alone passes the regex but is still
        			// shown in red.
        			if (!valor.matches(patron) || valor.trim().isEmpty()) {
        				text.setBackground(Colores.cRojo);
        			} else {
        				text.setBackground(Colores.cBlanco);
        			}
        		}
        	}
		});
    }

	/**
	 * Rows are appended until a row after the current one exists, even when the move stays in the
	 * same row. Moving past column 5 wraps to column 1 of the next row: column 5 of row 2 leads to
	 * column 1 of row 3. The MouseDown at the cell's centre goes through the hit-test listener,
	 * which opens that cell's editor.
	 */
	protected void disparaEventoCeldaSiguiente(int column, int fila) {
    	  // Crear las que falten
        int cNueva = column;
        int filaNueva = fila;
		while (fila + 1 >= tbl.getItemCount()) {
        	addItemFinalTabla();
        }
    	  if (column < header.length - 1) {  // pasar a siguiente columna
    		  cNueva= column+1;
    	  } else {
    		  cNueva = 1;
    		  filaNueva = fila + 1;
    	  }
    	  
          TableItem ti = tbl.getItem(filaNueva);
          Rectangle r = ti.getBounds(cNueva);
          
          // Crear una posible coordenada de un evento en buffer:
          Event me = new Event();
          me.x = r.x + r.width /2;
          me.y = r.y + r.height /2;
          me.button = 1;
          // Disparar "simulacion de evento"
          tbl.notifyListeners(SWT.MouseDown, me);
	}

	/**
	 * From column 1 it wraps to column 5 of the previous row; in row 0 it stays there, so column 1
	 * of row 0 leads to column 5 of row 0.
	 */
	protected void disparaEventoCeldaAnterior(int column, int fila) {
      int cNueva = column;
      int filaNueva = fila;
	  if (column >= 2) {  // pasar a anterior columna
		  cNueva= column-1;
	  } else {
		  cNueva = header.length -1;
		  if (fila > 0) {
			  filaNueva = fila - 1;
		  }
	  }
	  
      TableItem ti = tbl.getItem(filaNueva);
      Rectangle r = ti.getBounds(cNueva);
      
      // Crear una posible coordenada de un evento en buffer:
      Event me = new Event();
      me.x = r.x + r.width /2;
      me.y = r.y + r.height /2;
      me.button = 1;
      // Disparar "simulacion de evento"
      tbl.notifyListeners(SWT.MouseDown, me);
	}

	/**
	 * The check starts selected only when the trimmed cell text equals opcionSI. The editor is
	 * marked dirty as soon as it opens, before any value changes.
	 */
	private void setEditorCheck(TableEditor editor, final int column, final int fila, final TableItem item, final String opcionSI, final String opcionNO) {
	    final Button btn = new Button(tbl, SWT.CHECK);
	    if (item.getText(column).trim().equals(opcionSI)) {
	    		btn.setSelection(true);
	    } else {
	    		btn.setSelection(false);
	    }
	    // oculta el texto de la celda mientras el check está encima
	    if (item.getBackground() != null) {
	    	// Painting the text in the row's background colour hides the cell text under the check
	    	// box.
	    	item.setForeground(column, item.getBackground());
	    } else {
	    	item.setForeground(column, Colores.cBlanco);
	    }
	    setDirty(true);
	    Listener textListener = new Listener() {
	      public void handleEvent(final Event e) {
	        switch (e.type) {
	        case SWT.FocusOut:
	        	ponValor(btn, item,column);
	            btn.dispose();
	            // Black is restored on each close path so the cell text shows again.
	            item.setForeground(column, Colores.cNegro);
	        	break;
	        case SWT.Traverse:
	          switch (e.detail) {
	          case SWT.TRAVERSE_RETURN:
	            ponValor(btn, item,column);
	            disparaEventoCeldaSiguiente(column, fila);
	            btn.dispose();
	            item.setForeground(column, Colores.cNegro);
	            e.doit = false;
	            break;
	          case SWT.TRAVERSE_ESCAPE:
	            btn.dispose();
	            e.doit = false;
	            item.setForeground(column, Colores.cNegro);
	            break;
	          case SWT.TRAVERSE_TAB_NEXT:
	            ponValor(btn, item, column);
	            disparaEventoCeldaSiguiente(column, fila);
	            btn.dispose();
	            item.setForeground(column, Colores.cNegro);
	            e.doit = false;
	            break;
	          case SWT.TRAVERSE_TAB_PREVIOUS:
		        	ponValor(btn, item,column);
	            disparaEventoCeldaAnterior(column, fila);
	            btn.dispose();
	            e.doit = false;
	            item.setForeground(column, Colores.cNegro);
	            break;
	          }
	          break;
	        }
	      }

	    	// Writes opcionSI or opcionNO only when it differs from the cell, and flags the row
	    	// blue and true as the text editor does. It does not call setDirty, because that
	    	// already happened when the editor opened.
	    	private void ponValor(final Button btn, final TableItem item, int col) {
	    		if (btn.getSelection()) {
		            if (!item.getText(col).equals(opcionSI)) {
		            	item.setBackground(Colores.cAzulConectado);
		            	item.setData(true);
		            	item.setText(col, opcionSI);
		            }
		          } else {
		            if (!item.getText(col).equals(opcionNO)) {
		            	item.setBackground(Colores.cAzulConectado);
		            	item.setData(true);
		            	item.setText(col, opcionNO);
		            }
		        }
			}
		};
	    
	    btn.addListener(SWT.FocusOut, textListener);
	    btn.addListener(SWT.Traverse, textListener);
	    editor.setEditor(btn, item, column);
	    btn.setFocus();
	    
	}
	
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        // PROP_DIRTY makes the workbench query isDirty again and update its save state.
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }
       
    @Override
    public boolean isDirty() {
        return dirty;
    }
}
