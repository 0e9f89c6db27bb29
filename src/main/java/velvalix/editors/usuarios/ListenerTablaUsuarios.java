/*
 * Turns a left click on a users table cell into an in-place editor and writes accepted edits back
 * to the row. handleEvent finds the clicked cell and opens one of two editors: a Text editor
 * checked against that column's regex in patrones, or a check box for column 5. Both editors share
 * the single TableEditor created in the constructor. On focus loss, Return or Tab, the editor
 * stores its value, marks the EditorUsuarios as dirty and modified and tags the row with
 * setData(true). It may then move on by firing a synthetic MouseDown on a neighbouring cell.
 * isItemOk rechecks a whole row against the same patterns.
 */
package velvalix.editors.usuarios;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import velvalix.colores.Colores;

public class ListenerTablaUsuarios implements Listener {
	
	Table tblUsr = null;
	EditorUsuarios ediUsr = null;
	/**
	 * One TableEditor serves every cell, and each setEditor call moves it to the new control and
	 * cell.
	 */
	TableEditor editorCelda = null;
	
	/**
	 * Holds one regex per column index, used when a cell is edited and by isItemOk. Column 0 wants
	 * letters followed by optional digits. Columns 1 and 2 reject "::", "%%" and the characters &,
	 * < and >. Columns 3 and 4 want digits only, and column 5 accepts si or no in any case. The
	 * last entry is empty, and the KeyUp colouring skips an empty pattern.
	 */
	String[] patrones = new String[]{
		"^[A-Za-z]+[A-Za-z]*[0-9]*+$",
		"^(?!.*(::|%%))[^&<>]*$",
		"^(?!.*(::|%%))[^&<>]*$",
		"^\\d+$",
		"^\\d+$",
		"(?i)si|no",
		""
		};
		
	public ListenerTablaUsuarios(Table tbl,EditorUsuarios editor){
		
		tblUsr = tbl;
		ediUsr = editor;
		editorCelda = new TableEditor(tbl);
		
	}

	@Override
	public void handleEvent(Event event) {
	  
	  // Only the primary button opens an editor; the navigation methods set button to 1 on their
	  // synthetic events so those pass this check.
	  if(event.button !=1) return;
	  
	    TableEditor editor = editorCelda;
	    editor.horizontalAlignment = SWT.LEFT;
	    editor.grabHorizontal = true;
	    Rectangle clientArea = tblUsr.getClientArea();
	    Point pt = new Point(event.x, event.y);
	    // Rows are scanned from the first visible one, so rows scrolled above the viewport are
	    // never tested.
	    int index = tblUsr.getTopIndex();
	    
	    while(index < tblUsr.getItemCount()) {	    	
	    	
	    	boolean visible = false;
		     TableItem item = tblUsr.getItem(index);
		     
		      for(int i=0;i<tblUsr.getColumnCount();i++){
		    	  
				Rectangle rect = item.getBounds(i);		      
				// The first cell whose bounds contain the click decides the editor and ends the
				// scan.
				if(rect.contains(pt)) {
					
					tblUsr.showItem(item);
					
				    final int col = i;
				    // Columns 0 to 4 get a text editor validated by that column's pattern, and
				    // column 5 gets a si/no check box. A hit in any other column opens nothing but
				    // still ends the scan.
				    switch(col){
				    
				    case 1: {
						
				    	setEditorTexto(editor,col,index,item,patrones[i]);				
							    break;
				        }
				    case 0: {
					    
				    	setEditorTexto(editor,col,index,item,patrones[i]);				
					    break;
				        }
				    case 4: {
				    	
				    	setEditorTexto(editor,col,index,item,patrones[i]);					
					    break;
				    	}
				    case 2: {
				    	setEditorTexto(editor,col,index,item,patrones[i]);				
					    break;
				        }
				    case 3: {
				            
				    	setEditorTexto(editor,col,index,item,patrones[i]);
				    	
					    break;
				    }
				    case 5: {
				    	
				    	setEditorCheck(editor, col, index, item, "si", "no");				
					    break;
				        }
				    }
				      
				    return;
				    }
					if(!visible && rect.intersects(clientArea)) 
						visible = true;
				      }
					// A row with no cell inside the client area lies below the viewport, so the
					// scan stops there instead of walking every remaining row.
					if(!visible) return;
					index++;
					
	    }//while(ind<getItemCont)
	
	  }

	/**
	 * Shows the cell as a check box, ticked when its trimmed text equals opcionSI. The listener
	 * writes the choice back on focus loss, Return or Tab, and Escape drops it.
	 */
	private void setEditorCheck(TableEditor editor,final int column,int fila,final TableItem item, final String opcionSI, String opcionNO) {//Check Box
			
			final Button btn = new Button(tblUsr,SWT.CHECK);
	  	   
			if(item.getText(column).trim().equals(opcionSI)){
				
		        btn.setSelection(true);
			}
			else{
				
		        btn.setSelection(false);
			}
			
			
			Listener textListener = new Listener() {
	    		
		       public void handleEvent(final Event e) {
		          
		    	  if(column==11)
		    		  System.out.println("te tengo");
		    	  
		    	  switch(e.type) {
		            case SWT.FocusOut:
		            	
		                ponValor(btn,item,column);
		                btn.dispose();
		                break;
		                
		            case SWT.Traverse:
		              switch(e.detail) {
		              
		                // Return and Tab store the value before disposing, because ponValor gives
		                // up once the button is disposed. The neighbour cell's editor is opened in
		                // between.
		                case SWT.TRAVERSE_RETURN:
		                	
		                    ponValor(btn,item,column);
		                    disparaEventoCeldaSiguiente(column, fila);
		                    btn.dispose();
		                    
		                    break;
		                    
		                case SWT.TRAVERSE_TAB_NEXT:
		                	    		                	
		                	ponValor(btn,item,column);
		    		    	disparaEventoCeldaSiguiente(column, fila);
		    		    	btn.dispose();
		    		    	
		                    break;
		                    
		                case SWT.TRAVERSE_TAB_PREVIOUS:
		                	
		                	ponValor(btn,item,column);
		    		    	disparaEventoCeldaAnterior(column, fila);
		    		    	btn.dispose();
		                	
		                	break;
		                	
		                case SWT.TRAVERSE_ESCAPE:
		                	
		                	btn.dispose();
		                	
	                    break;		                	
		              }
		             
		              break;
		          }
		        }
			   
				// Writes opcionSI or opcionNO only when the cell text differs, so confirming the
				// same value leaves the dirty and modified flags untouched.
				private void ponValor(final Button btn,final TableItem item,final int col){
		          
		        	if(item.isDisposed() || item==null) return;
		        	if(btn.isDisposed() || item==null) return;
		        	
		        	 if(btn.getSelection()){
				          
			            if(!item.getText(col).equals(opcionSI)){
			         
			            	ediUsr.setDirtyUsr(true);
			            	ediUsr.setUsrModificado(true);
			            	item.setData(true);
			            	item.setText(col,opcionSI);			            		
			            }
				       }
				       else{
				                	          
			              if(! item.getText(col).equals(opcionNO)){
				        
			            	   ediUsr.setDirtyUsr(true);
			            	   ediUsr.setUsrModificado(true);
			            	   item.setData(true);
			  	               item.setText(col,opcionNO);
			            	     	
			              }
			           }
		        }//private void ponValor(final Button btn,final TableItem item,final int col)	
		     			   
		    };
		    
		    btn.addListener(SWT.FocusOut, textListener);
		    btn.addListener(SWT.Traverse, textListener);
		    editor.setEditor(btn,item, column);	    
		    btn.setFocus();
	  }
	
	
	/**
	 * Checks columns 0 up to headerUsr.length - 2 against their patterns; with seven headers that
	 * is columns 0 to 5. It returns false on the first mismatch or when any step throws.
	 */
	protected boolean isItemOk(TableItem item) {
		
		 try{
				
				for(int i=0;i<ediUsr.headerUsr.length-1;i++){
						
					String txt = item.getText(i);
					
					if(!txt.matches(patrones[i])){
						
						System.out.println("El que no cuadra es el indice "+i);
						return false;
					}
				}

				 return true;
				
			}
			catch(Exception er){
				er.printStackTrace();
			}
		 
		return false;
	}

	/**
	 * Opens a Text editor over the cell on the cAmarilloPeligro background, which stays until the
	 * first key is released. Focus loss, Return and either Tab store the text. Return and Tab also
	 * move to the next or previous cell, and Escape closes without storing.
	 */
	private void setEditorTexto(TableEditor editor,final int column, final int fila, final TableItem item,final String patron) { //texto


		final Text text = new Text(tblUsr, SWT.NONE);		
		text.setBackground(Colores.cAmarilloPeligro);
		
	    Listener textListener = new Listener() {
	    		
		       public void handleEvent(final Event e) {
		          switch(e.type) {
		            case SWT.FocusOut: {
		            	
		            	ponValor(item,text.getText(),column,patron);
		            	text.dispose();
		            	break;
		            }
		            case SWT.Traverse:
		              switch(e.detail) {
		                case SWT.TRAVERSE_RETURN:
		                	
		                	ponValor(item,text.getText(),column,patron);
		                	disparaEventoCeldaSiguiente(column,fila);
		                	text.dispose();
		                    break;
		                case SWT.TRAVERSE_ESCAPE:
		                	
		                	text.dispose();
		                    break;
		                  
		                case SWT.TRAVERSE_TAB_NEXT:
		                	
		                	ponValor(item,text.getText(),column,patron);
		                	disparaEventoCeldaSiguiente(column,fila);
		                	text.dispose();
		                	
		                	break;
		                	
		                case SWT.TRAVERSE_TAB_PREVIOUS:
		                	
		                	ponValor(item,text.getText(),column,patron);
		                	disparaEventoCeldaAnterior(column,fila);
		                	text.dispose();
		                	
		                	break;
		              }
		              break;
		              
		          }
		        }
		      
		   // Stores txt only if it matches patron, is not the literal "defecto", is not empty and
		   // differs from the previous value; an empty text leaves the cell unchanged. For column
		   // 1, the previous and new values live in the item's data under keyClave, while the cell
		   // text shows valoresDefectoUsr[1].
		   private void ponValor(TableItem item,String txt,int column,String patron){
			   
	          if(item.isDisposed() || item==null) return;
	          
	          String valorAnterior = "";
	          switch(column){
				case 1:
					valorAnterior = (String)item.getData(EditorUsuarios.keyClave);
				break;
				default:
					valorAnterior = item.getText(column); 
				break; 
				}
	          
	          if(!txt.matches(patron) || txt.equals("defecto"))
	        	  return; //---------------->> no cumple con el patron establecido o no lo cambiaron
	          
	          //a este punto sólo se llega si el patron se cumple
	          String valor = txt;          
	          if(valor.isEmpty()) {
	        	  valor= EditorUsuarios.valoresDefectoUsr[column];
	        	  return;
	          }
	          else if(valor.equals(valorAnterior))
	        	  return;
	          
	          // setData(true) marks the row as changed; it is separate from the keyClave data
	          // entry.
	          item.setData(true);
	          
	          ediUsr.setDirtyUsr(true);
	          ediUsr.setUsrModificado(true);
	          
	          switch (column){
		          case 1:		    	
			    	item.setData(EditorUsuarios.keyClave,valor);
			    	item.setText(column,EditorUsuarios.valoresDefectoUsr[column]);
			  	  break;	
			  	  
			   	default:
			   	    item.setText(column,valor);
					break; 
				}        		 	      	    
	   	   }	        
		  };
		  
		text.addListener(SWT.FocusOut, textListener);
		text.addListener(SWT.Traverse, textListener);
	    editor.setEditor(text, item, column);
	    
	    // Column 1 starts from the value stored under keyClave rather than the displayed text, and
	    // an absent value shows as empty.
	    switch(column){
			      
			      case 1:
			    	  
			    	String clave = (String) item.getData(EditorUsuarios.keyClave);
			    	if(clave==null)clave="";
			    	text.setText(clave);//la clave sin cifrar
			    	
			      break;
			      
					default: 
							text.setText(item.getText(column)); 
						break;
						
			   }
			
	    text.selectAll();
	    text.setFocus();
		   
	    // Recolours on each key release. An empty field turns red. Otherwise the field is white
	    // when the text matches and red when it does not. Column 2 also needs non-blank text, so "
	    // " turns red even though it matches. For column 3, "42" is white and "4a" red.
	    text.addListener(SWT.KeyUp, e -> {	    	
	    	
			if(patron !=null && !patron.isEmpty()){
			     
	    			if(text.getText().length()==0)	text.setBackground(Colores.cRojo);      
	    	 
	    	 	    	else{ 
	    	 	    		
	    	 	    		String valor = text.getText();
	    	 	    		
	    		    		if(column!=2){
	    	 			
	    	 		    		if(valor.matches(patron)) text.setBackground(Colores.cBlanco);
	    	 			
	    	 		    		else  text.setBackground(Colores.cRojo);
	    		    		}
		        	    	else if(valor.matches(patron) && !valor.trim().isEmpty()){
		        	    		 	    			
		        	    			text.setBackground(Colores.cBlanco);
		    	    			}
		    	    			
		        	    			else  text.setBackground(Colores.cRojo);
	        			} 		    	
		    	    
	        }	        
	 
			});		
	  }


	/**
	 * Opens the next cell's editor by firing a synthetic left MouseDown at that cell's centre.
	 * First, rows are appended through addItemFinalTablaUsr until a row after fila exists. The
	 * column advances while below headerUsr.length - 2; with seven headers, column 5 wraps to
	 * column 0 of row fila + 1.
	 */
	protected void disparaEventoCeldaSiguiente(int column, int fila) {
		Event me;

		int cNueva = column;
		int filaNueva = fila;

		//aqui se podria consultar si esta el fila siguiente		
		  while(fila+1>=tblUsr.getItemCount()){
			  ediUsr.addItemFinalTablaUsr();
		  }
		  
		  if(column<ediUsr.headerUsr.length-2){
			  
			  cNueva = column+1;
		  }
		  else{
			  cNueva = 0;
			  filaNueva = fila+1;  //la primera
		  }
		 // showItem scrolls the target row into view first, so its bounds fall inside the client
		 // area that handleEvent scans.
		 TableItem ti = tblUsr.getItem(filaNueva);
		 tblUsr.showItem(ti);
		 Rectangle r  = ti.getBounds(cNueva); 

		me = new Event();
	    me.x = r.x+r.width/2;
	    me.y = r.y+r.height/2;
	    me.button = 1;
		// The event goes to the table's MouseDown listeners, so handleEvent runs again only if
		// this listener is registered for MouseDown.
		tblUsr.notifyListeners(SWT.MouseDown, me);
		
	}

	/**
	 * Works like disparaEventoCeldaSiguiente for backward moves, but it adds no rows.
	 */
	protected void disparaEventoCeldaAnterior(int column, int fila) {

		Event me;
		
		int cNueva = column;
		int filaNueva = fila;

		// From column 1 or higher it steps left. From column 0 it jumps to column 5 of the
		// previous row, or of the same row when on row 0.
		if(column>=1){
			  cNueva = column-1;
		}
		else{
			
			 cNueva = 5;			 
			  if(fila > 0){
					filaNueva = fila-1;
			  }
		}
		 TableItem ti = tblUsr.getItem(filaNueva);
		 tblUsr.showItem(ti);
		 Rectangle r = ti.getBounds(cNueva); 
		 
		 me = new Event();
	     me.x = r.x+r.width/2;
	     me.y = r.y+r.height/2;
	     me.button = 1;
		 tblUsr.notifyListeners(SWT.MouseDown, me);
	}

	
}
