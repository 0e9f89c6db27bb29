package velvalix.pruebas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

import velvalix.view.VistaNavegador;

/**
 * Utilidades de las pruebas: ejecutan en el hilo de la interfaz y esperan a que el workbench
 * llegue a un estado.
 */
public abstract class PruebaWorkbench {

	static <T> T ui(Callable<T> c) {
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> ex = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				ex.set(e);
			}
		});
		if (ex.get() != null) {
			throw new RuntimeException(ex.get());
		}
		return r.get();
	}

	static void ui(Runnable r) {
		Display.getDefault().syncExec(r);
	}

	static boolean espera(BooleanSupplier condicion, long ms) {
		long fin = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < fin) {
			if (ui(() -> condicion.getAsBoolean())) {
				return true;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Pulsa el boton de conectar/desconectar del navegador y espera al estado pedido */
	static boolean pulsaConectar(int estadoEsperado) {
		ui(() -> navegador().getBtnConectar().notifyListeners(SWT.Selection, new Event()));
		return esperaEstado(estadoEsperado, 30000);
	}

	/** Espera a que el cliente llegue al estado: 0 sin conexion, 2 conectado */
	static boolean esperaEstado(int estado, long ms) {
		return espera(() -> estado == (int) navegador().getEstado("keyEstadoCliente"), ms);
	}

	static void conecta() {
		if (2 != (int) ui(() -> navegador().getEstado("keyEstadoCliente"))) {
			assertTrue("sin conexion con el sustituto", pulsaConectar(2));
			// al conectar se abren y sincronizan solos Tags y Modulos: se espera a que esten
			espera(() -> navegador().getEditorModulos() != null && navegador().getEditorTags() != null, 10000);
			ui(() -> {
			});
		}
	}

	static void desconecta() {
		if (0 != (int) ui(() -> navegador().getEstado("keyEstadoCliente"))) {
			assertTrue(pulsaConectar(0));
		}
	}

	/** Algun mensaje de la tabla de avisos del editor de conexion contiene el texto */
	static boolean hayMensaje(String texto, long ms) {
		return espera(() -> {
			for (TableItem i : navegador().getEditorConexion().getTblMsg().getItems()) {
				if (i.getText(1).contains(texto)) {
					return true;
				}
			}
			return false;
		}, ms);
	}

	/** Escribe en un campo como el usuario: texto y la tecla soltada que lo registra */
	static void escribe(Text campo, String texto) {
		campo.setText(texto);
		campo.notifyListeners(SWT.KeyUp, new Event());
	}

	/** Campo privado de un objeto: los widgets del editor que el usuario ve y no tienen getter */
	@SuppressWarnings("unchecked")
	static <T> T campo(Object o, String nombre) {
		try {
			Field f = o.getClass().getDeclaredField(nombre);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(nombre, e);
		}
	}

	/** Llama a un metodo privado: el paso que hay detras de un cuadro modal */
	static Object llama(Object o, String nombre, Object... args) {
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(nombre) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return ui(() -> m.invoke(o, args));
			}
		}
		throw new IllegalArgumentException(nombre);
	}

	// MessageBox usa las constantes de SWT como respuesta del dialogo GTK
	static final int SI = SWT.YES, ACEPTAR = SWT.OK;

	/** El cuadro nativo (GTK) visible de ese tipo: MessageDialog o FileChooserDialog; 0 si no hay */
	static long dialogoNativo(String tipo) {
		long lista = GTK.gtk_window_list_toplevels();
		try {
			for (int i = 0; i < OS.g_list_length(lista); i++) {
				long w = OS.g_list_nth_data(lista, i);
				long pTipo = OS.G_OBJECT_TYPE_NAME(w);
				byte[] nombre = new byte[C.strlen(pTipo)];
				C.memmove(nombre, pTipo, nombre.length);
				if (new String(nombre).endsWith(tipo) && GTK.gtk_widget_get_visible(w)) {
					return w;
				}
			}
			return 0;
		} finally {
			OS.g_list_free(lista);
		}
	}

	/**
	 * Contesta como el usuario al cuadro nativo abierto, un MessageBox. Los tests lanzan en
	 * asincrono la accion que lo abre.
	 */
	static void contesta(int respuesta) {
		long[] w = new long[1];
		assertTrue("no aparece el cuadro de dialogo", espera(() -> {
			w[0] = dialogoNativo("MessageDialog");
			if (w[0] != 0) {
				OS.g_signal_emit_by_name(w[0], "response\0".getBytes(), respuesta);
			}
			return w[0] != 0;
		}, 15000));
		// el cuadro sigue visible hasta que SWT atiende la respuesta
		espera(() -> dialogoNativo("MessageDialog") != w[0], 5000);
	}

	/**
	 * Elige el fichero en el FileDialog abierto (GTK) y pulsa Aceptar: uno que existe se selecciona
	 * en su carpeta, uno nuevo se escribe como nombre en la carpeta.
	 */
	static void eligeFichero(File f) {
		assertTrue("no aparece el selector de ficheros", espera(() -> {
			long w = dialogoNativo("FileChooserDialog");
			if (w != 0) {
				if (f.exists()) {
					byte[] b = (f.getAbsolutePath() + "\0").getBytes();
					long ruta = OS.g_malloc(b.length);
					C.memmove(ruta, b, b.length);
					GTK3.gtk_file_chooser_set_filename(w, ruta);
					OS.g_free(ruta);
				} else {
					GTK3.gtk_file_chooser_set_current_folder_uri(w, (f.getParentFile().toURI() + "\0").getBytes());
					GTK.gtk_file_chooser_set_current_name(w, (f.getName() + "\0").getBytes());
				}
			}
			return w != 0;
		}, 15000));
		// la seleccion de GTK llega cuando ha leido la carpeta
		assertTrue("el selector no toma el fichero", espera(() -> {
			long w = dialogoNativo("FileChooserDialog");
			long nombre = w == 0 ? 0 : GTK3.gtk_file_chooser_get_filename(w);
			if (nombre != 0) {
				OS.g_free(nombre);
				OS.g_signal_emit_by_name(w, "response\0".getBytes(), GTK.GTK_RESPONSE_ACCEPT);
			}
			return nombre != 0;
		}, 15000));
		espera(() -> dialogoNativo("FileChooserDialog") == 0, 5000);
	}

	/** El InputDialog de JFace abierto, o null */
	static Shell dialogo() {
		for (Shell d : Display.getDefault().getShells()) {
			if (d.getData() instanceof InputDialog && d.isVisible()) {
				return d;
			}
		}
		return null;
	}

	/** Contesta a un InputDialog de JFace como el usuario: escribe el texto y pulsa Aceptar */
	static void escribeEnDialogo(String texto) {
		assertTrue("no aparece el dialogo", espera(() -> dialogo() != null, 15000));
		ui(() -> {
			Shell d = dialogo();
			buscaTexto(d).setText(texto);
			d.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		});
	}

	static Text buscaTexto(Composite c) {
		for (Control h : c.getChildren()) {
			if (h instanceof Text) {
				return (Text) h;
			}
			if (h instanceof Composite) {
				Text t = buscaTexto((Composite) h);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Lanza en el hilo grafico sin esperar: para acciones que abren un cuadro modal */
	static void asincrono(Runnable r) {
		Display.getDefault().asyncExec(r);
	}

	static IWorkbenchPage pagina() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static VistaNavegador navegador() {
		return ui(() -> (VistaNavegador) pagina().showView("velvaLix.vistaNavegador"));
	}

	/** Selecciona en el arbol del navegador el elemento con ese texto, como lo haria el usuario */
	static IEditorPart abre(String texto) {
		return ui(() -> {
			Tree arbol = navegador().getArbol();
			for (TreeItem i : arbol.getItem(0).getItems()) {
				if (i.getText().equals(texto)) {
					arbol.setSelection(i);
					Event e = new Event();
					e.item = i;
					arbol.notifyListeners(SWT.Selection, e);
					return pagina().getActiveEditor();
				}
			}
			throw new IllegalArgumentException(texto);
		});
	}

	/** Espera a que GTK coloque la fila nueva: hasta entonces un clic en ella cae en la fila anterior */
	static void esperaFila(Table t, TableItem fila) {
		assertTrue("fila sin colocar", espera(() -> {
			Rectangle r = fila.getBounds(0);
			return r.height > 0 && t.getItem(new Point(r.x + r.width / 2, r.y + r.height / 2)) == fila;
		}, 5000));
	}

	/** Clic izquierdo en el centro de la celda: el editor en linea queda como hijo de la tabla */
	static Control clicCelda(Table t, TableItem i, int col) {
		t.showItem(i);
		Rectangle r = i.getBounds(col);
		Event e = new Event();
		e.button = 1;
		e.x = r.x + r.width / 2;
		e.y = r.y + r.height / 2;
		t.notifyListeners(SWT.MouseDown, e);
		Control[] hijos = t.getChildren();
		assertEquals("editor de la celda " + col + " en " + r, 1, hijos.length);
		return hijos[0];
	}

	/** Escribe en la celda y sale de ella, como el usuario al pulsar en otro sitio */
	static void escribeCelda(Table t, TableItem i, int col, String texto) {
		Control c = clicCelda(t, i, col);
		if (c instanceof Button) {
			((Button) c).setSelection(true);
		} else {
			((Text) c).setText(texto);
		}
		c.notifyListeners(SWT.FocusOut, new Event());
	}

	/** Mayusculas+Tab en la celda: devuelve la columna a la que pasa el editor, y lo cierra */
	static int columnaAnterior(Table t, TableItem i, int col) {
		Event e = new Event();
		e.detail = SWT.TRAVERSE_TAB_PREVIOUS;
		clicCelda(t, i, col).notifyListeners(SWT.Traverse, e);
		Control editor = t.getChildren()[0];
		Rectangle r = editor.getBounds();
		editor.notifyListeners(SWT.FocusOut, new Event());
		for (int c = 0; c < t.getColumnCount(); c++) {
			if (i.getBounds(c).contains(r.x + r.width / 2, r.y + r.height / 2)) {
				return c;
			}
		}
		return -1;
	}

	/**
	 * Clic en la fila de la propiedad del arbol, escribe el valor y pulsa Enter, como el usuario. La
	 * fila abre un Text, o un Combo si el valor se elige de una lista.
	 */
	static void editaFila(Tree arbol, TreeItem fila, String valor) {
		arbol.setSelection(fila);
		Event e = new Event();
		e.button = 1;
		arbol.notifyListeners(SWT.MouseDown, e);
		for (Control celda : arbol.getChildren()) {
			if (celda instanceof Text) {
				((Text) celda).setText(valor);
			} else if (celda instanceof Combo) {
				((Combo) celda).setText(valor);
			} else {
				continue;
			}
			e = new Event();
			e.keyCode = SWT.CR;
			celda.notifyListeners(SWT.KeyDown, e);
			return;
		}
	}

}
