/*
 * Lays out a perspective's start: three view folders split off the editor area, each taking space
 * from what the editor keeps after the earlier splits.
 */
package velvalix.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PerspectiveFactory implements IPerspectiveFactory {


	public void createInitialLayout(IPageLayout layout) {

		String editorArea = layout.getEditorArea();

		// Ratio 0.66 keeps the upper 66% for the editor; this folder gets the lower 34%.
		IFolderLayout folderInf = layout.createFolder("BM",
				IPageLayout.BOTTOM, 0.66f, editorArea);
		
		IFolderLayout folderIz = layout.createFolder("TL",
				IPageLayout.LEFT, 0.15f, editorArea);
		
		// For RIGHT the ratio is the editor's share: 85% stays, 15% goes here.
		IFolderLayout folderDe = layout.createFolder("TR",
				IPageLayout.RIGHT, 0.85f, editorArea);

		
		folderIz.addView("velvaLix.vistaNavegador");
		folderIz.addView(IPageLayout.ID_PROJECT_EXPLORER);
		folderIz.addView("org.eclipse.jdt.ui.PackagesView");
		folderIz.addPlaceholder(IPageLayout.ID_BOOKMARKS);
		
		
		folderInf.addView(IPageLayout.ID_TASK_LIST);
		folderInf.addView("org.eclipse.ui.console.ConsoleView");
		folderInf.addView(IPageLayout.ID_PROBLEM_VIEW);	
		
		folderDe.addView("org.eclipse.debug.ui.VariableView");
		folderDe.addView("org.eclipse.debug.ui.BreakpointView");
		folderDe.addView("org.eclipse.debug.ui.ExpressionView");

		
		
	}
}
