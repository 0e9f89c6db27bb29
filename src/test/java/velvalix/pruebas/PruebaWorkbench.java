package velvalix.pruebas;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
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
		return espera(() -> estadoEsperado == (int) navegador().getEstado("keyEstadoCliente"), 30000);
	}

	static void conecta() {
		if (2 != (int) ui(() -> navegador().getEstado("keyEstadoCliente"))) {
			assertTrue("sin conexion con el sustituto", pulsaConectar(2));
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

	/**
	 * Contesta como el usuario al cuadro nativo (GTK) abierto, un MessageBox. Los tests lanzan en
	 * asincrono la accion que lo abre.
	 */
	static void contesta(int respuesta) {
		assertTrue("no aparece el cuadro de dialogo", espera(() -> {
			long lista = GTK.gtk_window_list_toplevels();
			try {
				for (int i = 0; i < OS.g_list_length(lista); i++) {
					long w = OS.g_list_nth_data(lista, i);
					long pTipo = OS.G_OBJECT_TYPE_NAME(w);
					byte[] tipo = new byte[C.strlen(pTipo)];
					C.memmove(tipo, pTipo, tipo.length);
					if (new String(tipo).endsWith("Dialog") && GTK.gtk_widget_get_visible(w)) {
						OS.g_signal_emit_by_name(w, "response\0".getBytes(), respuesta);
						return true;
					}
				}
				return false;
			} finally {
				OS.g_list_free(lista);
			}
		}, 15000));
	}

	/** Contesta a un InputDialog de JFace como el usuario: escribe el texto y pulsa Aceptar */
	static void escribeEnDialogo(String texto) {
		asincrono(() -> {
			for (Shell d : Display.getDefault().getShells()) {
				if (d.getData() instanceof InputDialog) {
					buscaTexto(d).setText(texto);
					d.getDefaultButton().notifyListeners(SWT.Selection, new Event());
				}
			}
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

}
