package velvalix.pruebas;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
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
