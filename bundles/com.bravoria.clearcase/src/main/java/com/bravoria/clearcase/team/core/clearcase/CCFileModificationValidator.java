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
		CCFileAdapter[] ccfa = new CCFileAdapter[files.length];
		for (int z = 0; z < ccfa.length; z++)
		{
			ccfa[z] = new CCFileAdapter(files[z]);
		}

		/*
		 * 1) determination of file state.
		 */
		Vector v = cmService.convertToCMUnits(files, true);
		// Units are matched to files and adapters by index, so a count mismatch fails the whole
		// request rather than pairing the wrong entries.
		if (v.size() != files.length)
		{
			ClearCasePlugin
					.logError(
							"CCFileModificationValidator::validateEdit: Some of the ICMResourceData objects do not map to the current workspace resources",
							null);
			status = makeICMStatus(IStatus.ERROR, ResMsg("NOTOK"));
			logStatus(status, files, false);
			return status;
		}
		for (int i = 0; i < v.size(); i++)
		{
			cmu = (CMUnit)v.elementAt(i);
			IResource ir = cmu.getResource();
			if (!cmu.isWritable())
			{
				if (cmService.isClearCaseMode() && cmu.hasStatusChanged())
				{
					updateIconList.addElement(cmu);
				}
			}
			if (cmu.isWritable()) // GO AHEAD AND EDIT
			{
				ccfa[i].setValidateStatus(2, ResMsg("File_is_writeable"), false, true);
			}
			else
			{
				if (!cmService.isClearCaseMode()) // Not in ClearCase mode
				{
					boolean rviformPV = CMSnapshotView
							.findSnapRootViewOffline(ir.getLocation().toOSString());
					// Outside ClearCase mode any nonzero HijackEditors value hijacks, including
					// the fallback 3 used when the preference is unset. ClearCase mode below
					// requires exactly 1.
					if (rviformPV && 0 != getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors"))

					{
						hijackList.addElement(cmu);
						hijackResourceHash.put(cmu.getResource(), ccfa[i]);
					}
					else
					{
						readOnlyCount++;
						ccfa[i]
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
						ccfa[i]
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
							boolean rviformPV = CMSnapshotView
									.findSnapRootViewOffline(ir
											.getLocation().toOSString());
							if (rviformPV && 1 == getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors"))
							{
								hijackList.addElement(cmu);
								hijackResourceHash.put(cmu.getResource(), ccfa[i]);
							}
							else
							{
								checkOutList.addElement(cmu);
								checkoutResourceHash.put(cmu.getResource(), ccfa[i]);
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
								ccfa[i]
										.setValidateStatus(
												4,
												ResMsg("File_is_checked_out_but_read_only"),
												true,
												true);
							}
							else
							{
								ccfa[i].setValidateStatus(2, "", false, true);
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
		boolean force = false;
		for (int i = 0; i < files.length; i++)
		{
			int result = ccfa[i].getValidateResult();
			cmu = (CMUnit)v.elementAt(i);
			if ((result & mask) != 0)
			{
				icmsChildren[i] = makeICMStatus(0, ResMsg("OK"));
				if (result == 8)
				{
					icmsChildren[i].setSubStatus(8); // Set the substatus if it
					// needs to be
				}
			}
			else
			{
				failed = true;
				String sMsg = new String(ccfa[i].getCheckOutMessage());
				String k = new String(ccfa[i].getShowPathMessage() ? ": \n"
						+ cmu.getFullyQualifiedName() : "");
				icmsChildren[i] = makeICMStatus(iStat, sMsg + "" + k);
			}
		}
		if (failed)
		{
			force = true;
		}

		/*
		 * Update the UI with all the modification information
		 */
		if (cmService.isClearCaseMode() && (updateIconList.size() != 0))
		{
			cmService.updateUI(updateIconList, false);
		}
		int k = (failed == true) ? iStat : 0;
		String m = (failed == true) ? ResMsg("ErrorMessage") : ResMsg("OK");
		// With a single failed file, its own message is appended to the top-level message so it is
		// visible without expanding children.
		MultiStatus ms = (files.length == 1 && failed == true)
				? new MultiStatus(uid, k, icmsChildren, m + "\n"
						+ icmsChildren[0].getMessage(), null)
				: new MultiStatus(uid, k, icmsChildren, m, null);

		logStatus(ms, files, force);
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
		private Shell sh = null;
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
			int rCode = cmService.onDemand(resList, opp, promptAction);
			returnCode = rCode;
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
				final Vector resListF = resList;
				final int promptActionF = promptAction;
				final String oppF = opp;
				// A non-null context must be a Shell, or the cast throws.
				final Shell shell = (Shell)context;
				Display dis = shell.getDisplay();
				if (dis == null)
				{
					// Without a display, nothing is prompted and the icons collected so far are
					// dropped from the returned list.
					return new Vector();
				}
				CheckoutRunnable coRun = new CheckoutRunnable(resList, opp, promptAction);
				// syncExec blocks until run finishes, so the return code read below is the one
				// just produced.
				dis.syncExec(coRun);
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
						CCFileAdapter rfa = (CCFileAdapter)resourceHash.get(res);
						boolean rviformPV = CMSnapshotView
								.findSnapRootViewOffline(res.getLocation().toOSString());

						if (rviformPV
								&& (1 == getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors") || ( !cmService.isClearCaseMode() && 0 != getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors"))))

						{
							res.setReadOnly(false);
							// The read-only flag is read back because clearing it can fail. Only a
							// file that is actually writable counts as hijacked.
							if (res.isReadOnly())
							{
								rfa.setCheckOutMessage(ResMsg("Failed_to_hijack"));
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
							boolean cbco = canBeSilentlyCheckedout(cmu);
							// Status -1 means failure unless performSilentCheckOut replaces it.
							ClearCaseCalReturnStatus result = new ClearCaseCalReturnStatus(-1, "");
							// Initialize with dummy value in case we don't call
							// performSilentCheckout
							if (cbco)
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
								rfa.setCheckOutMessage(result.getMessage());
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
				CCFileAdapter rfa = (CCFileAdapter)resourceHash.get(cmu.getResource());
				// True when the file is still neither checked out nor hijacked. Outside ClearCase
				// mode, a file that became writable is also accepted.
				boolean rea = !cmu.isCheckedOut(false) && !cmu.isHijacked();
				if (!cmService.isClearCaseMode())
				{
					rea = rea && !cmu.isWritable();
				}
				if (rea)
				{
					checkoutFailCount++;
					String checkOutMsg = rfa.getCheckOutMessage();
					boolean showPathMsg = true;
					boolean reportMsg = rfa.getReportMessage();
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
					rfa.setValidateStatus(IStatus.ERROR, checkOutMsg, reportMsg, showPathMsg);
				}
				else
				{
					if (!cmu.hasContentChanged())
					{
						rfa.setValidateStatus(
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
						rfa.setValidateStatus(8, ResMsg("File_is_checked_out"), false, true);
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
			status = makeICMStatus(0, ResMsg("File_is_writeable"));
			return status;
		}
		else
		{
			if (!cmService.isClearCaseMode())
			{
				boolean rviformPV = CMSnapshotView.findSnapRootViewOffline(file.getLocation()
						.toOSString());
				// Now check option
				if (rviformPV && 0 != getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors"))
				{
					status = makeReadableForSave(true, cmu, status);
				}
				else
				{
					status = makeICMStatus(4, ResMsg("File_is_read_only"));
					// PromptSaveAs (16) tells the caller to offer saving elsewhere.
					status.setSubStatus(16);
				}
			}
			else
			{
				if (!cmu.isControlled(false))
				{ // The file is not under version control
					status = makeICMStatus(4, ResMsg("File_is_read_only_not_versioned"));
					status.setSubStatus(16);
				}
				else
				{
					// Try to checkout/hijack file.
					if (!cmu.isCheckedOut(false))
					{
						boolean rviformPV = CMSnapshotView.findSnapRootViewOffline(file
								.getLocation()
								.toOSString());
						if (rviformPV && (1 == getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors") || ( !cmService.isClearCaseMode() && 0 != getIntPref("com.bravoria.resourcemanagement.cmui.HijackEditors"))))
						{
							status = makeReadableForSave(true, cmu, status);
						}
						else
						{
							status = makeReadableForSave(false, cmu, status);
						}
						// Icons change only if the checkout or hijack did not fail with code 4.
						if (!(status.getCode() == 4))
						{
							updateIcons = true;
						}
					}
					else
					{
						// A checked out file that is not writable can't be saved
						if (!cmu.isWritable())
						{
							status = makeICMStatus(4, ResMsg("File_is_checked_out_but_read_only")
									+ ": " + file.getName());
							status.setSubStatus(16);
						}
						else
						{
							status = makeICMStatus(0, ResMsg("File_is_already_checked_out"));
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
		logStatus(status, files, status.getCode() == 4 ? true : false);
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
			ICMStatus[] childs = null;
			String multimessage = "";
			String[] strArr = {cmu.getFullyQualifiedName()};
			childs = new ICMStatus[2];
			childs[0] = makeICMStatus(4, ParameterizedResMsg("File_could_not_be_checked_out_2",
					strArr));
			childs[1] = makeICMStatus(4, ResMsg("No_UCM_activity_set"));
			multimessage = ResMsg("File_could_not_be_checked_out");
			MultiStatus mstat = new MultiStatus(uid, code, childs, multimessage, null);
			return mstat;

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
		boolean cbCo = true;
		// The flags describe only the unit checked in this call.
		isUCM = false;
		noDefaultUCMActivity = false;
		CMUnit pUnit = new CMUnit(cmu.getProject());
		String vType = (String)pUnit.getProperty(RSCMService.VOB_TYPE);
		if (vType != null && vType.equals("UCM"))
		{
			isUCM = true;
			cbCo = false;
			// its a ucm view so we need to do a lsact -cact -view [viewtag] to
			// see if the current act is a null act
			String vTag = (String)pUnit.getProperty(RSCMService.VIEW_TAG);
			cmdString[3] = vTag;
			ClearCaseCalReturnStatus cccRs = ClearCaseConnection.calCommand(cmdString, true);
			// if there is a current default activity then it will be spat back
			// out to us.
			if (cccRs.getMessage().length() > 0)
			{
				cbCo = true;
			}
			else
			{
				noDefaultUCMActivity = true;
			}
		}
		return cbCo;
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
				boolean cbco = canBeSilentlyCheckedout(cmu);
				if (cbco)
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
			String ccMsg = ResMsg("File_is_checked_out");
			String lMsg = "Checked out ";
			if (hijack)
			{
				ccMsg = ResMsg("File_is_hijacked");
				lMsg = "Hijacked ";
			}
			status = makeICMStatus(0, ccMsg);
			ClearCasePlugin.logTrace(lMsg + cmu.getFullyQualifiedName() + "...", null);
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
				status = makeICMStatus(4, ResMsg("Failed_to_hijack"));
			}
			else
			{
				String[] rString = {cmu.getFullyQualifiedName()};
				String sFmt = ResMsg("File_could_not_be_checked_out");
				// A reason, when present, is appended after a space.
				String reason = new String((!"".equals(ccStatus.getMessage()) ? " "
						+ ccStatus.getMessage() : ""));
				status = makeICMStatus(4, sFmt
						+ (enabled == true ? ResMsg("_") : ResMsg("(not_enabled)")) + reason);
			}
		}
		return status;
	}

	private String ResMsg(String s)
	{
		String i = ResourceClass.GetResourceString("CCFileModificationValidator." + s);
		return i;
	}

	private String ParameterizedResMsg(String s, String args[])
	{
		String i = ResourceClass.GetResourceString("CCFileModificationValidator." + s, args);
		return i;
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
			status.setSubStatus(editOperation ? 2 : 2);
		}
		else
		{
			status.setSubStatus(editOperation ? 4 : 4);
		}
		return status;
	}

	private int getIntPref(String s)
	{
		Integer iptr;
		iptr = (Integer)cmService.getPreference(s, 4);
		if (null != iptr)
		{
			return iptr.intValue();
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
	private void logStatus(IStatus stat, IFile[] uriList, boolean force)
	{
		ClearCasePlugin ccp = ClearCasePlugin.getPlugin();
		if (ccp.isDebugging() || force)
		{
			String More_Info = new String("");
			int subStatus = -1;
			if (stat.isMultiStatus())
			{
				MultiStatus mstatus = (MultiStatus)stat;
				IStatus[] children = mstatus.getChildren();
				for (int i = 0; i < children.length; i++)
				{
					ICMStatus cz = (ICMStatus)children[i];
					int code = cz.getCode();
					int ssCode = cz.getSubStatus();
					String codeValue = code == 0 ? "OK" : "Error";
					String subStatusValue = "";
					subStatusValue = ssCode == 8 ? "Reload" : ssCode == 16
							? "PromptSaveAs" : ssCode == 2 ? "OkToEdit/Save" : ssCode == 4
									? "NotOkToEdit/Save" : "unknown";
					More_Info += cz.getMessage() + "[" + code + "-" + codeValue + "(" + ssCode
							+ "-" + subStatusValue + ")]" + "\r\n";

				}
			}
			else
				// its a leaf status
			{
				ICMStatus cz = (ICMStatus)stat;
				subStatus = cz.getSubStatus();
			}
			int code = stat.getCode();
			String codeValue = code == 0 ? "OK" : "Error";
			String subStatusValue = "";
			subStatusValue = subStatus == 8 ? "Reload" : subStatus == 16
					? "PromptSaveAs" : subStatus == 2 ? "OkToEdit/Save" : subStatus == 4
							? "NotOkToEdit/Save" : "unknown";
			String fName = "";
			// Only the first file's path is used, and it is appended only for save.
			if (uriList.length > 0 && uriList[0] != null)
			{
				IPath iPath = uriList[0].getFullPath();
				if (iPath != null)
				{
					fName = iPath.toOSString();
				}
				else
				{
					fName = "Invalid";
				}
			}
			else
			{
				fName = "Invalid";
			}
			String message = new String("CCFileModificationValidator::validate"
					+ (editOperation ? "Edit: " : "Save") + stat.getMessage() + "[" + code + "-"
					+ codeValue
					+ (subStatus != -1 ? "(" + subStatus + "-" + subStatusValue +")]" : "]")
					+ "\r\n" + More_Info + (editOperation ? "" : fName));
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
