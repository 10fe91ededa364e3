/*
 * Keeps the service in step with one workbench window's shell: closing drops that window from the
 * service's window list, and activation or deactivation asks the service to register its workbench
 * listeners again.
 */
package com.bravoria.clearcase;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.ui.IWorkbenchWindow;

class WindowShellListener
		extends ShellAdapter
	{
		/**
		 * The window this listener was built for, used only to find the entry to remove on close.
		 */
		private final IWorkbenchWindow window;
		private final RSCMService service;

		WindowShellListener(RSCMService service, IWorkbenchWindow window)
		{
			this.service = service;
			this.window = window;

		}

		public void shellClosed(ShellEvent event)
		{
			service.windows.removeElement(window);
		}

		public void shellActivated(ShellEvent event)
		{
			service.registerWorkbenchListeners();
		}

		public void shellDeactivated(ShellEvent event)
		{
			service.registerWorkbenchListeners();
		}
	}
