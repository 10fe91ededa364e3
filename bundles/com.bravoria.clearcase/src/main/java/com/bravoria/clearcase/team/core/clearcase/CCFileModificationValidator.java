package com.bravoria.clearcase.team.core.clearcase;

import com.bravoria.clearcase.ClearCasePlugin;
import com.bravoria.clearcase.RSCMService;
import com.bravoria.resourcemanagement.cmframework.CMSnapshotView;
import com.bravoria.resourcemanagement.cmframework.CMUnit;
import com.bravoria.resourcemanagement.cmframework.ClearCaseCalReturnStatus;
import com.bravoria.resourcemanagement.cmframework.ClearCaseConnection;
import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;
import com.bravoria.resourcemanagement.cmservices.ICMStatus;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileModificationValidator;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CCFileModificationValidator
		implements
			IFileModificationValidator
{

	private String uid;
	private RSCMService cmService;
	private boolean editOperation;
	private boolean didSilentCheckoutFail = false;
	private boolean isUCM = false;
	private boolean noDefaultUCMActivity = false;
	private boolean validateSaveCheckoutEnabled = false;
	private int checkoutReturnCode = 0;

	private void init(boolean editOp)
	{
		uid = ClearCasePlugin.getPluginBundle()
				.getSymbolicName();
		cmService = (RSCMService)ClearCasePlugin.getCMService();
		editOperation = editOp;

	}

	/**
	 * Validates files before they are edited.
	 * It characterizes the state of all files that are read-only. Checked-in
	 * files are checked out or hijacked depending on the option settings.
	 *
	 * 1) determination of file state.
	 * 2) setting of adapter messages and pass/fail if checkout wasn't done.
	 * 3) call to the makeReadableForEdit to check if the file needs to be
	 * checked out.
	 * 4) setting of the passed or failed after checkout.
	 * 5) updating of the UI
	 * 6) construction of the updates status message.
	 */

	public IStatus validateEdit(IFile[] files, Object context)
	{
		init(true);
		// The field outlives calls and only the prompting path of makeReadableForEdit sets it, so
		// it must start at 0 on every call.
		checkoutReturnCode = 0;
		if (files.length == 0)
		{
			// Nothing asked to be made writable, so report success.
			ICMStatus mss = makeICMStatus(IStatus.OK, ResMsg("OK"));
			logStatus(mss, files, false);
			return mss;
		}
		ICMStatus status = null;
		Vector updateIconList = new Vector();
		CMUnit cmu = null;
		Vector checkOutList = new Vector();
		Vector hijackList = new Vector();
		int readOnlyCount = 0;
		Hashtable checkoutResourceHash = new Hashtable();
		Hashtable hijackResourceHash = new Hashtable();
		CCFileAdapter[] adapters = new CCFileAdapter[files.length];
		for (int z = 0; z < adapters.length; z++)
		{
			adapters[z] = new CCFileAdapter(files[z]);
		}

		/*
		 * 1) determination of file state.
		 */
		Vector units = cmService.convertToCMUnits(files, true);
		// Units are matched to files and adapters by index, so a count mismatch fails the whole
		// request rather than pairing the wrong entries.
		if (units.size() != files.length)
		{
			ClearCasePlugin
					.logError(
							"CCFileModificationValidator::validateEdit: Some of the ICMResourceData objects do not map to the current workspace resources",
							null);
			status = makeICMStatus(IStatus.ERROR, ResMsg("NOTOK"));
			logStatus(status, files, false);
			return status;
		}
		for (int i = 0; i < units.size(); i++)
		{
			cmu = (CMUnit)units.elementAt(i);
			IResource resource = cmu.getResource();
			if (!cmu.isWritable())
			{
				if (cmService.isClearCaseMode() && cmu.hasStatusChanged())
				{
					updateIconList.addElement(cmu);
				}
			}
			if (cmu.isWritable()) // GO AHEAD AND EDIT
			{
				adapters[i].setValidateStatus(2, ResMsg("File_is_writeable"), false, true);
			}
			else
			{
				if (!cmService.isClearCaseMode()) // Not in ClearCase mode
				{
					boolean inSnapshotView = CMSnapshotView
							.findSnapRootViewOffline(resource.getLocation().toOSString());
					// Outside ClearCase mode any nonzero HijackEditors value hijacks, including
					// the fallback 3 used when the preference is unset. ClearCase mode below
					// requires exactly 1.
					if (inSnapshotView && 0 != getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors"))

					{
						hijackList.addElement(cmu);
						hijackResourceHash.put(cmu.getResource(), adapters[i]);
					}
					else
					{
						readOnlyCount++;
						adapters[i]
								.setValidateStatus(
										4,
										ResMsg("File_is_read_only"),
										true,
										true);
					}

				}
				else
				// ClearCase mode
				{
					if (!cmu.isControlled(false))
					// Are we under clearcase control?
					{
						readOnlyCount++;
						adapters[i]
								.setValidateStatus(
										4,
										ResMsg("File_is_read_only_not_versioned"),
										true,
										true);
					}
					else
					// We are under control
					{
						// Check to see if the file is checked out
						if (!cmu.isCheckedOut(false))
						{
							boolean inSnapshotView = CMSnapshotView
									.findSnapRootViewOffline(resource
											.getLocation().toOSString());
							if (inSnapshotView && 1 == getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors"))
							{
								hijackList.addElement(cmu);
								hijackResourceHash.put(cmu.getResource(), adapters[i]);
							}
							else
							{
								checkOutList.addElement(cmu);
								checkoutResourceHash.put(cmu.getResource(), adapters[i]);
							}
						}
						else
						// File is checked out
						{
							// A checked out file that is not writable can't be
							// edited
							if (!cmu.isWritable())
							{
								readOnlyCount++;
								adapters[i]
										.setValidateStatus(
												4,
												ResMsg("File_is_checked_out_but_read_only"),
												true,
												true);
							}
							else
							{
								adapters[i].setValidateStatus(2, "", false, true);
								// Clear the msg

							}

						}
					}
				}
			}
		}
		/*
		 * Depending on the option setting it will prompt (Ask), silently check out (Perform), or
		 * report read-only (Don't perform) the element.
		 */
		if (checkOutList.size() != 0)
		{ // makeReadableForEdit will set the validate status
			// The icon list is passed through both calls so units collected earlier are kept. With
			// a shell, the second call replaces checkoutReturnCode set by the first.
			updateIconList = makeReadableForEdit(
					"WhenCheckedInFilesAreEdited",
					checkOutList,
					checkoutResourceHash,
					updateIconList,
					context);
		}
		if (hijackList.size() != 0)
		{ // makeReadableForEdit will set the validate status
			updateIconList = makeReadableForEdit(
					"WhenCheckedInFilesAreEditedHJ",
					hijackList,
					hijackResourceHash,
					updateIconList,
					context);
		}
		// Construct the thing to be reported back to the UI.
		int iStat = 0;
		// Checkout return code to overall code: -1 gives 4, or 0 with read-only files gives 4; 0
		// with none gives 0; 1 gives 8. Any other value leaves 0.
		if (checkoutReturnCode == -1
				|| (checkoutReturnCode == 0 && readOnlyCount > 0))
		{
			iStat = 4;
		}
		if (checkoutReturnCode == 0
				&& readOnlyCount == 0)
		{
			iStat = 0;
		}
		if (checkoutReturnCode == 1)
		{
			iStat = 8;
		}
		ICMStatus[] icmsChildren = new ICMStatus[files.length];
		// 10 is 2|8, so OkToEdit/Save (2) and Reload (8) pass. For example, 8 & 10 = 8 passes,
		// while 4 & 10 = 0 fails.
		int mask = 10;
		boolean failed = false;
		for (int i = 0; i < files.length; i++)
		{
			int result = adapters[i].getValidateResult();
			cmu = (CMUnit)units.elementAt(i);
			if ((result & mask) != 0)
			{
				icmsChildren[i] = makeICMStatus(IStatus.OK, ResMsg("OK"));
				if (result == 8)
				{
					icmsChildren[i].setSubStatus(8); // Set the substatus if it
					// needs to be
				}
			}
			else
			{
				failed = true;
				String checkOutMessage = adapters[i].getCheckOutMessage();
				String pathSuffix = adapters[i].getShowPathMessage() ? ": \n"
						+ cmu.getFullyQualifiedName() : "";
				icmsChildren[i] = makeICMStatus(iStat, checkOutMessage + pathSuffix);
			}
		}

		/*
		 * Update the UI with all the modification information
		 */
		if (cmService.isClearCaseMode() && (updateIconList.size() != 0))
		{
			cmService.updateUI(updateIconList, false);
		}
		int code = (failed == true) ? iStat : 0;
		String message = (failed == true) ? ResMsg("ErrorMessage") : ResMsg("OK");
		// With a single failed file, its own message is appended to the top-level message so it is
		// visible without expanding children.
		MultiStatus ms = (files.length == 1 && failed == true)
				? new MultiStatus(uid, code, icmsChildren, message + "\n"
						+ icmsChildren[0].getMessage(), null)
				: new MultiStatus(uid, code, icmsChildren, message, null);

		logStatus(ms, files, failed);
		return ms;
	}

	/*
	 * Runs the on-demand checkout on the display thread and keeps its
	 * return code.
	 */
	private class CheckoutRunnable
			implements
				Runnable
	{
		private Vector resList = null;
		private String opp = null;
		private int promptAction = 0;
		private int returnCode = 0;

		CheckoutRunnable(Vector mResList, String mOpp, int mPromptAction)
		{
			resList = mResList;
			opp = mOpp;
			promptAction = mPromptAction;

		}

		public void run()
		{
			returnCode = cmService.onDemand(resList, opp, promptAction);
		}

		public int getReturnCode()
		{
			return returnCode;
		}
	}
	/* makeReadableForEdit
	 *
	 * A user requested file should be readable but it's not.
	 * Depending on the option settings this either prompts for
	 * checkout, checks out or hijacks the file, or reports it read-only.
	 *
	 * 4) setting of the passed or failed after checkout.
	 */

	public Vector makeReadableForEdit(String opp, Vector resList, Hashtable resourceHash,
			Vector updateIconList, Object context)
	{
		boolean liveContext = true;
		if (context == null)
		{
			liveContext = false;
		}
		int reloadCount = 0;
		int checkoutFailCount = 0;
		if (resList.size() != 0)
		{
			boolean checkOutEnabled = false; // Default is no
			if (liveContext)
			{
				// Both the checkout and hijack lists read this same prompt option. The option name
				// only reaches onDemand.
				int promptAction = getIntPref("com.bravoria.resourcemanagement.cmui.WhenCheckedInFilesAreEdited");
				/*
				 * Do a syncexec so we can get a return code from checkout.
				 */
				// A non-null context must be a Shell, or the cast throws.
				final Shell shell = (Shell)context;
				Display display = shell.getDisplay();
				if (display == null)
				{
					// Without a display, nothing is prompted and the icons collected so far are
					// dropped from the returned list.
					return new Vector();
				}
				CheckoutRunnable coRun = new CheckoutRunnable(resList, opp, promptAction);
				// syncExec blocks until run finishes, so the return code read below is the one
				// just produced.
				display.syncExec(coRun);
				// Any prompt setting other than 2 counts as enabled. This decides which failure
				// text is used below.
				checkOutEnabled = promptAction != 2;
				checkoutReturnCode = coRun.getReturnCode();
			}

			else
			{
				int noPromptAction = getIntPref("com.bravoria.resourcemanagement.cmui.WhenCheckedInFilesAreEditedNoPrompt");
				// Only 0 performs a silent checkout. The fallback 3 for an unset preference does
				// nothing here.
				checkOutEnabled = noPromptAction == 0; // Don't prompt. We
				// are asked to silently
				// check out
				// files.
				if (checkOutEnabled)
				{
					for (int i = 0; i < resList.size(); i++)
					{
						CMUnit cmu = (CMUnit)resList.elementAt(i);
						IResource res = cmu.getResource();
						CCFileAdapter adapter = (CCFileAdapter)resourceHash.get(res);
						boolean inSnapshotView = CMSnapshotView
								.findSnapRootViewOffline(res.getLocation().toOSString());

						if (inSnapshotView
								&& (1 == getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors") || ( !cmService.isClearCaseMode() && 0 != getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors"))))

						{
							res.setReadOnly(false);
							// The read-only flag is read back because clearing it can fail. Only a
							// file that is actually writable counts as hijacked.
							if (res.isReadOnly())
							{
								adapter.setCheckOutMessage(ResMsg("Failed_to_hijack"));
							}
							else
							{
								// 64 is set after a hijack and 32 after a checkout, as in
								// makeReadableForSave.
								cmu.setStatus(64);
							}
						}
						else
						{
							// Try the silent checkout
							boolean canCheckOut = canBeSilentlyCheckedout(cmu);
							// Status -1 means failure unless performSilentCheckOut replaces it.
							ClearCaseCalReturnStatus result = new ClearCaseCalReturnStatus(-1, "");
							// Initialize with dummy value in case we don't call
							// performSilentCheckout
							if (canCheckOut)
							{
								// then we try to silently check out the file.
								result = ClearCaseConnection.performSilentCheckOut(
										cmu.getFullyQualifiedName(),
										true);
								didSilentCheckoutFail = false;
							}
							else
							{
								didSilentCheckoutFail = true;
								result.setMessage(ResMsg("No_UCM_activity_set"));
							}
							if (result.getStatus() == 0)
							{
								cmu.setStatus(32);
							}
							else
							{
								adapter.setCheckOutMessage(result.getMessage());
							}
						}
						// Units may already be in the list from validateEdit, so duplicates are
						// skipped.
						if (!updateIconList.contains(cmu))
						{
							updateIconList.addElement(cmu);
						}
					}
				}
			}

			// While the element selection was open, no per-file status is set here.
			boolean wasOpened = RSCMService.getElementSelectionWasOpen();

			for (int i = 0; i < resList.size() && wasOpened == false; i++)
			{
				CMUnit cmu = (CMUnit)resList.elementAt(i);
				CCFileAdapter adapter = (CCFileAdapter)resourceHash.get(cmu.getResource());
				// True when the file is still neither checked out nor hijacked. Outside ClearCase
				// mode, a file that became writable is also accepted.
				boolean stillReadOnly = !cmu.isCheckedOut(false) && !cmu.isHijacked();
				if (!cmService.isClearCaseMode())
				{
					stillReadOnly = stillReadOnly && !cmu.isWritable();
				}
				if (stillReadOnly)
				{
					checkoutFailCount++;
					String checkOutMsg = adapter.getCheckOutMessage();
					boolean showPathMsg = true;
					boolean reportMsg = adapter.getReportMessage();
					if ("".equals(checkOutMsg))
					{
						if (checkOutEnabled)
						{
							checkOutMsg = ResMsg("File_checkout_canceled_or_failed");
						}
						else
						{
							checkOutMsg = ResMsg("File_could_not_be_checked_out")
									+ ResMsg("(not_enabled)");
							reportMsg = true;
						}
					}
					else
					{
						// A specific checkout message is reported without appending the file path.
						showPathMsg = false;
					}
					adapter.setValidateStatus(IStatus.ERROR, checkOutMsg, reportMsg, showPathMsg);
				}
				else
				{
					if (!cmu.hasContentChanged())
					{
						adapter.setValidateStatus(
								2,
								ResMsg("File_is_checked_out"),
								false,
								true);
					}
					else
					{
						reloadCount++;
						// Reload (8): the file is now checked out but its content changed, so the
						// editor must reload before editing.
						adapter.setValidateStatus(8, ResMsg("File_is_checked_out"), false, true);
					}
				}
			}
		}
		return updateIconList;
	}

	/**
	 * Validates a file before it is saved.
	 * Checked-in files are checked out or hijacked depending on the option
	 * settings; read-only files that can't be made writable get the
	 * PromptSaveAs sub-status.
	 *
	 * 1) determination of file state.
	 * 2) checkout or hijack of the file if needed.
	 * 3) updating of the UI
	 * 4) construction of the status message.
	 */

	public IStatus validateSave(IFile file)
	{
		init(false);
		// Only a checkout that fails in this call may report the missing activity below.
		didSilentCheckoutFail = false;
		boolean updateIcons = false;
		ICMStatus status = null;
		if (file == null)
		{
			// A null file yields a null status rather than an error status.
			return null;
		}
		CMUnit cmu = new CMUnit(file);
		if (!cmService.isClearCaseMode())
		{
			updateIcons = false;
		}
		else
		{
			if (!cmu.isWritable() && cmu.hasStatusChanged())
			{
				updateIcons = true;
			}
		}
		if (cmu.isWritable())
		{
			// These flags are left over from an earlier call. Re-running the check refreshes them,
			// possibly running an lsact query; its result is discarded.
			if (isUCM && (noDefaultUCMActivity == true))
			{
				canBeSilentlyCheckedout(cmu);
			}
			status = makeICMStatus(IStatus.OK, ResMsg("File_is_writeable"));
			return status;
		}
		else
		{
			if (!cmService.isClearCaseMode())
			{
				boolean inSnapshotView = CMSnapshotView.findSnapRootViewOffline(file.getLocation()
						.toOSString());
				// Now check option
				if (inSnapshotView && 0 != getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors"))
				{
					status = makeReadableForSave(true, cmu, status);
				}
				else
				{
					status = makeICMStatus(IStatus.ERROR, ResMsg("File_is_read_only"));
					// PromptSaveAs (16) tells the caller to offer saving elsewhere.
					status.setSubStatus(16);
				}
			}
			else
			{
				if (!cmu.isControlled(false))
				{ // The file is not under version control
					status = makeICMStatus(IStatus.ERROR, ResMsg("File_is_read_only_not_versioned"));
					status.setSubStatus(16);
				}
				else
				{
					// Try to checkout/hijack file.
					if (!cmu.isCheckedOut(false))
					{
						boolean inSnapshotView = CMSnapshotView.findSnapRootViewOffline(file
								.getLocation()
								.toOSString());
						if (inSnapshotView && (1 == getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors") || ( !cmService.isClearCaseMode() && 0 != getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors"))))
						{
							status = makeReadableForSave(true, cmu, status);
						}
						else
						{
							status = makeReadableForSave(false, cmu, status);
						}
						// Icons change only if the checkout or hijack did not fail with code 4.
						if (status.getCode() != IStatus.ERROR)
						{
							updateIcons = true;
						}
					}
					else
					{
						// A checked out file that is not writable can't be saved
						if (!cmu.isWritable())
						{
							status = makeICMStatus(IStatus.ERROR, ResMsg("File_is_checked_out_but_read_only")
									+ ": " + file.getName());
							status.setSubStatus(16);
						}
						else
						{
							status = makeICMStatus(IStatus.OK, ResMsg("File_is_already_checked_out"));
						}
					}
				}
			}
		}

		/*
		 * Update the UI with all the modification information
		 */
		if (cmService.isClearCaseMode() && updateIcons)
		{
			Vector updateIconList = new Vector();
			updateIconList.addElement(cmu);
			cmService.updateUI(updateIconList, false);
		}
		IFile[] files = new IFile[1];
		files[0] = file;
		// Failed saves are always logged, as errors.
		logStatus(status, files, status.getCode() == IStatus.ERROR);
		/*
		 * If the silent checkout failed because no UCM activity is set,
		 * report that as a multi status.
		 */
		if (isUCM && didSilentCheckoutFail == true && noDefaultUCMActivity == true
				&& validateSaveCheckoutEnabled == true)
		{
			// The multi status keeps the original status code, and its children give the path and
			// the missing-activity reason.
			int code = status.getCode();
			String[] args = {cmu.getFullyQualifiedName()};
			ICMStatus[] children = new ICMStatus[2];
			children[0] = makeICMStatus(IStatus.ERROR, ParameterizedResMsg("File_could_not_be_checked_out_2",
					args));
			children[1] = makeICMStatus(IStatus.ERROR, ResMsg("No_UCM_activity_set"));
			return new MultiStatus(uid, code, children, ResMsg("File_could_not_be_checked_out"), null);

		}
		return status;
	}

	/*
	 * Helper for validate save and validate edit to determine if
	 * the file could be silently checked out.
	 */
	private boolean canBeSilentlyCheckedout(CMUnit cmu)
	{
		// The last argument is replaced with the view tag for UCM views.
		String[] cmdString = {"lsact", "-cact", "-view", ""};
		boolean canCheckOut = true;
		// The flags describe only the unit checked in this call.
		isUCM = false;
		noDefaultUCMActivity = false;
		CMUnit projectUnit = new CMUnit(cmu.getProject());
		String vobType = (String)projectUnit.getProperty(RSCMService.VOB_TYPE);
		if (vobType != null && vobType.equals("UCM"))
		{
			isUCM = true;
			canCheckOut = false;
			// its a ucm view so we need to do a lsact -cact -view [viewtag] to
			// see if the current act is a null act
			String viewTag = (String)projectUnit.getProperty(RSCMService.VIEW_TAG);
			cmdString[3] = viewTag;
			ClearCaseCalReturnStatus result = ClearCaseConnection.calCommand(cmdString, true);
			// if there is a current default activity then it will be spat back
			// out to us.
			if (result.getMessage().length() > 0)
			{
				canCheckOut = true;
			}
			else
			{
				noDefaultUCMActivity = true;
			}
		}
		return canCheckOut;
	}

	private ICMStatus makeReadableForSave(boolean hijack, CMUnit cmu, ICMStatus status)
	{
		ClearCaseCalReturnStatus ccStatus = new ClearCaseCalReturnStatus(-1, ""); // Initialize with
		// dummy value
		// in case we
		// don't call
		// performSilentCheckout
		boolean enabled = false;
		// Reset so the multi-status branch in validateSave reflects only this attempt.
		validateSaveCheckoutEnabled = false;
		int saveAction = getIntPref("com.bravoria.resourcemanagement.cmui.WhenCheckedInFilesAreSaved");
		// Only 0 attempts anything. Otherwise ccStatus stays -1 and the result is a "not enabled"
		// failure.
		if (saveAction == 0) // silently perform
		{
			enabled = true;
			validateSaveCheckoutEnabled = true;
			cmu.updateModifiedTime();
			if (hijack)
			{
				IResource res = cmu.getResource();
				res.setReadOnly(false);
				// A hijack counts as successful only if the file is really writable afterwards.
				if (!res.isReadOnly())
				{
					ccStatus.setStatus(0);
				}
			}
			else
			{
				boolean canCheckOut = canBeSilentlyCheckedout(cmu);
				if (canCheckOut)
				{
					ccStatus = ClearCaseConnection.performSilentCheckOut(
							cmu.getFullyQualifiedName(),
							true);
				}
				else
				{
					didSilentCheckoutFail = true;
					if (isUCM)
					{
						ccStatus.setMessage(ResMsg("No_UCM_activity_set"));
					}
					// Any nonzero status takes the failure branch below.
					ccStatus.setStatus(4);
				}
			}
		}
		if (ccStatus.getStatus() == 0)
		{
			if (hijack)
			{
				cmu.setStatus(64);
			}
			else
			{
				cmu.setStatus(32);
			}
			String message = ResMsg("File_is_checked_out");
			String tracePrefix = "Checked out ";
			if (hijack)
			{
				message = ResMsg("File_is_hijacked");
				tracePrefix = "Hijacked ";
			}
			status = makeICMStatus(IStatus.OK, message);
			ClearCasePlugin.logTrace(tracePrefix + cmu.getFullyQualifiedName() + "...", null);
			if (cmu.hasContentChanged())
			{
				// Reload (8) so the editor picks up content that changed during checkout.
				status.setSubStatus(8);
			}
		}
		else
		{
			if (hijack)
			{
				status = makeICMStatus(IStatus.ERROR, ResMsg("Failed_to_hijack"));
			}
			else
			{
				String message = ResMsg("File_could_not_be_checked_out");
				// A reason, when present, is appended after a space.
				String reason = !"".equals(ccStatus.getMessage()) ? " "
						+ ccStatus.getMessage() : "";
				status = makeICMStatus(IStatus.ERROR, message
						+ (enabled == true ? ResMsg("_") : ResMsg("(not_enabled)")) + reason);
			}
		}
		return status;
	}

	private String ResMsg(String key)
	{
		return ResourceClass.GetResourceString("CCFileModificationValidator." + key);
	}

	private String ParameterizedResMsg(String key, String[] args)
	{
		return ResourceClass.GetResourceString("CCFileModificationValidator." + key, args);
	}

	/**
	 * The code is used both as severity and as status code. The sub-status is 2 for OK and 4
	 * otherwise, the same for edit and save, so makeICMStatus(4, m) gives code 4 and sub-status 4.
	 * Callers override it with 8 or 16 where needed.
	 */
	private ICMStatus makeICMStatus(int code, String message)
	{
		ICMStatus status = new ICMStatus(code, uid, code, message, null);
		if (code == 0)
		{
			status.setSubStatus(2);
		}
		else
		{
			status.setSubStatus(4);
		}
		return status;
	}

	private int getIntPref(String key)
	{
		Integer value = (Integer)cmService.getPreference(key, 4);
		if (null != value)
		{
			return value.intValue();
		}
		else
		{ // this prevents a null pointer dereference crash.
			// An unset preference reads as 3. That is not 0, 1 or 2, so it matches only the
			// "nonzero" test for hijacking outside ClearCase mode.
			return 3;
		}
	}

	/**
	 * Logs only when debugging or forced, and forced entries go to the error log. Every status and
	 * child must be an ICMStatus or the casts throw. A multi status keeps sub-status -1, so none
	 * is printed for the top level.
	 */
	private void logStatus(IStatus stat, IFile[] files, boolean force)
	{
		if (ClearCasePlugin.getPlugin().isDebugging() || force)
		{
			String childInfo = "";
			int subStatus = -1;
			if (stat.isMultiStatus())
			{
				IStatus[] children = stat.getChildren();
				for (int i = 0; i < children.length; i++)
				{
					ICMStatus child = (ICMStatus)children[i];
					int code = child.getCode();
					int childSubStatus = child.getSubStatus();
					String codeValue = code == 0 ? "OK" : "Error";
					String subStatusValue = childSubStatus == 8 ? "Reload" : childSubStatus == 16
							? "PromptSaveAs" : childSubStatus == 2 ? "OkToEdit/Save" : childSubStatus == 4
									? "NotOkToEdit/Save" : "unknown";
					childInfo += child.getMessage() + "[" + code + "-" + codeValue + "(" + childSubStatus
							+ "-" + subStatusValue + ")]" + "\r\n";

				}
			}
			else
				// its a leaf status
			{
				ICMStatus leaf = (ICMStatus)stat;
				subStatus = leaf.getSubStatus();
			}
			int code = stat.getCode();
			String codeValue = code == 0 ? "OK" : "Error";
			String subStatusValue = subStatus == 8 ? "Reload" : subStatus == 16
					? "PromptSaveAs" : subStatus == 2 ? "OkToEdit/Save" : subStatus == 4
							? "NotOkToEdit/Save" : "unknown";
			String fileName = "";
			// Only the first file's path is used, and it is appended only for save.
			if (files.length > 0 && files[0] != null)
			{
				IPath path = files[0].getFullPath();
				if (path != null)
				{
					fileName = path.toOSString();
				}
				else
				{
					fileName = "Invalid";
				}
			}
			else
			{
				fileName = "Invalid";
			}
			String message = "CCFileModificationValidator::validate"
					+ (editOperation ? "Edit: " : "Save") + stat.getMessage() + "[" + code + "-"
					+ codeValue
					+ (subStatus != -1 ? "(" + subStatus + "-" + subStatusValue +")]" : "]")
					+ "\r\n" + childInfo + (editOperation ? "" : fileName);
			if (force)
			{
				ClearCasePlugin.logError(message, null);
			}
			else
			{
				ClearCasePlugin.logTrace(message, null);
			}

		}
	}
}
