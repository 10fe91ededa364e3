package com.bravoria.clearcase;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Tracks one workbench window's shell. Closing it drops the window from the service's list, and
 * any activation change re-registers workbench listeners.
 */
class WindowShellListener
		extends ShellAdapter
	{
		private final IWorkbenchWindow window;
		private final RSCMService service;

		WindowShellListener(RSCMService service, IWorkbenchWindow iworkbenchwindow)
		{
			this.service = service;
			window = iworkbenchwindow;
		}

		public void shellClosed(ShellEvent shellevent)
		{
			service.windows.removeElement(window);
		}

		public void shellActivated(ShellEvent shellevent)
		{
			service.registerWorkbenchListeners();
		}

		public void shellDeactivated(ShellEvent shellevent)
		{
			service.registerWorkbenchListeners();
		}
	}
