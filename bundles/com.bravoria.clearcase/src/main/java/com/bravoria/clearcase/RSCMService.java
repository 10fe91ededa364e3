/*
 * Keeps the source-control status of workspace resources in the CM_STATUS session property,
 * connects projects to the provider, and runs status queries and add, check-out, check-in and
 * hijack offers in response to workspace and workbench events. getInstance builds the singleton in
 * filesystem mode. startClearCaseMode then switches the mode, attaches the provider in initialize,
 * connects the open projects and starts status queries. resourceChanged walks each delta through
 * visit, which queues added units; four round-robin jobs refresh those units and pass them to
 * handleOnDemandAdd and onDemand. Background threads in subThreads fill in status per request
 * through produce, or from static queues drained under produceLock, and they test the static
 * shuttingDown flag to stop early.
 */
package com.bravoria.clearcase;

import com.bravoria.clearcase.team.core.CCPluginContribution;
import com.bravoria.clearcase.team.core.ProviderBasePlugin;
import com.bravoria.clearcase.team.core.clearcase.CCVisibleFolder;
import com.bravoria.resourcemanagement.cmcommands.AddCommand;
import com.bravoria.resourcemanagement.cmcommands.CheckinCommand;
import com.bravoria.resourcemanagement.cmcommands.CheckoutCommand;
import com.bravoria.resourcemanagement.cmcommands.Command;
import com.bravoria.resourcemanagement.cmcommands.ConnectToClearCaseCommand;
import com.bravoria.resourcemanagement.cmcommands.HijackCommand;
import com.bravoria.resourcemanagement.cmcommands.ICMCommandReceiver;
import com.bravoria.resourcemanagement.cmframework.CMConnectException;
import com.bravoria.resourcemanagement.cmframework.CMModelSettings;
import com.bravoria.resourcemanagement.cmframework.CMOperations;
import com.bravoria.resourcemanagement.cmframework.CMSnapshotView;
import com.bravoria.resourcemanagement.cmframework.CMState;
import com.bravoria.resourcemanagement.cmframework.CMUnit;
import com.bravoria.resourcemanagement.cmframework.ClearCaseConnection;
import com.bravoria.resourcemanagement.cmframework.ClearCaseProjectDescription;
import com.bravoria.resourcemanagement.cmframework.ProviderMgr;
import com.bravoria.resourcemanagement.cmframework.RSRegistryLookUp;
import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;
import com.bravoria.resourcemanagement.cmscc.SccClearCaseImplementor;
import com.bravoria.resourcemanagement.cmservices.ICMCommand;
import com.bravoria.resourcemanagement.cmservices.ICMEventsListener;
import com.bravoria.resourcemanagement.cmservices.ICMResourceData;
import com.bravoria.resourcemanagement.cmservices.ICMService;
import com.bravoria.resourcemanagement.cmui.ClearCaseActionDelegate;
import com.bravoria.resourcemanagement.cmui.ElementSelectionDialog;
import com.bravoria.resourcemanagement.cmui.ProgressMonitorDialogWithDismiss;
import com.bravoria.resourcemanagement.cmutil.CMDetialDialog;
import com.bravoria.resourcemanagement.cmutil.CMEventsListenerData;
import com.bravoria.resourcemanagement.cmutil.CMSilentCommandLogic;
import com.bravoria.resourcemanagement.cmutil.CMTypeConverter;
import com.bravoria.resourcemanagement.cmutil.CMUnitUtil;
import com.bravoria.resourcemanagement.cmutil.IFilter;
import com.bravoria.resourcemanagement.cmutil.IUpdateUIListener;
import com.bravoria.resourcemanagement.cmutil.SelectionMapToCMUnits;
import com.bravoria.resourcemanagement.cmutil.UnitStatusCache;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

/*
 * Main service class of the com.bravoria.clearcase plugin.
 * RSCMService manages the source control state of the resources inside
 * the workspace projects and reacts to workspace resource changes
 * through resourceChanged and visit.
 */

public class RSCMService
        implements ICMService,
        ICMCommandReceiver,
        IResourceDeltaVisitor,
        IResourceChangeListener,
        IUpdateUIListener,
        ISelectionListener, IPartListener, IPageListener {

    // Starting of Data Members
    public static final long SLEEP_TIME_FOR_THREADS = 3000;

    public static final String CLEARCASE = "ClearCase";

    // True when running on Windows
    private static final boolean IsWindows
            = System.getProperty("os.name").toLowerCase().startsWith("win");

    // The singleton instance.
    private static RSCMService instance = null;

    // This variable holds all the CM operations.
    private CMOperations cmOperations = null;

    // This field holds the Model setting associated with the Project.
    private CMModelSettings modelSettings = null;

    // Provider manager used to attach to and release the provider.
    private ProviderMgr providerMgr = null;

    // This class provides access to all the strings and localization is implemented here
    // Shared by all projects.
    private ResourceClass resourceData = null;

    // This hastable stores the ICMStatus. Here it contains icons specific to the status.
    private Hashtable listOfImagesForCmStatus = null;

    // This variables holds all the view elements for a particular view.
    private Vector listOfViewParts = null;

    // This variables lists all the CMcommands defined by the plugins.
    private Vector listOfCommands = null;

    // This stores the list of CMEvent listeners.
    private Vector listOfCMEventListeners = null;

    // This variables stores all the UpdateUI Listeners.
    private Vector listOfUpdateUIListeners = null;

    /*
     * In this collection we would hold a list of the resources that were added
     * in the Workspace and should later be sent to the RMS
     */

    private Vector listOfResourcesToBeAddedToSourceControl = null;

    // This variable holds the ProjectSettings of all the project connected to RMS.
    private Hashtable listOfProjectSettings = null;

    // This variable has the current selection per workbesnchwindow.
    private Hashtable listOfSelections = null;

    // This variables holds a set of window objects for a particular view.
    Vector windows = null;

    // The current product version
    private String productVersion = null;

    // Current mode: filesystem or ClearCase
    private int mode;

    // version as reported by the VC Connection

    private String clearCaseVersion;

    // Current project description
    private ClearCaseProjectDescription projectDescription = null;

    /**
     * Monitor for the three produce queues and for the decision to start a drain thread.
     * produceOnDemand adds under it, and the drain thread empties the queues and clears
     * produceRunning under it. So a unit queued after the last drain always sees produceRunning
     * false and starts a new thread.
     */
    private static Integer produceLock = new Integer(0);

    /**
     * Units whose own status the drain thread queries through queryStatusVector. produceOnDemand
     * fills it in PRODUCE_UNITS mode.
     */
    private static Vector /* CMUnit */ produceUnitsList = new Vector();

    /**
     * Folders queued in PRODUCE_DIR mode. The drain thread queries each folder's members, or marks
     * them all 16 without a query when the folder itself has status 16.
     */
    private static Vector /* CMUnit */ produceDirList = new Vector();

    /**
     * Roots queued in PRODUCE_TREE mode; each one is walked folder by folder through produceTree.
     */
    private static Vector /* CMUnit */ produceTreeList = new Vector();

    /**
     * Keys from CCVisibleFolder.getKey for units that queryStatusVector found without a CM_STATUS
     * property. When the key is missing, the unit is queued again and the key is stored. The next
     * miss only removes the key, and a found status also removes it. So repeated misses alternate
     * between requeue and skip instead of requeuing forever.
     */
    private static HashMap /* String, Integer */ reprocessHash
            = new HashMap();

    /**
     * True while a drain thread started by produceOnDemandStartThread is alive. That thread clears
     * it when the queues are empty or shutdown starts, and shutDown clears it too, so a later
     * start is possible.
     */
    private static boolean produceRunning = false;

    /**
     * Set by resourceChanged only while a POST_CHANGE delta is walked outside ClearCase mode, so
     * that visit tags each added resource with CM_DISCONNECTED_ADD. The added-project branch of
     * visit clears it, so nothing visited after an added project is tagged.
     */
    private boolean markAdds = false;

    // threshold ondemand vs refresh status
    private static int handleOnDemandThreshold = 50;

    // on demand add progress indicator stuff
    private static volatile int HODProgressPercent = 0;

    /**
     * True from the moment a scan thread starts until HODisCanceled on that thread, or the end of
     * handleOnDemandAdd on it, clears it. While it is true, handleOnDemandAddBackground starts no
     * second scan and the dialog loop keeps polling.
     */
    private static volatile boolean HODProgressRunning = false;

    /**
     * True while the progress dialog's polling loop runs, so repeated calls with progressMonitor
     * set open only one dialog.
     */
    private static volatile boolean HODProgressDialog = false;

    /**
     * Set by the dialog when the user cancels. The scan thread notices it at its next
     * HODisCanceled check, which ends the scan.
     */
    private static volatile boolean HODProgressCancel = false;

    /**
     * The thread running the current scan. HODisCanceled and the progress updates in
     * handleOnDemandAdd act only when called on this thread, so the same methods called from jobs
     * or the UI thread leave the scan state alone.
     */
    private static volatile Thread HODProgressThread;

    /**
     * Shares of the 0..100 progress bar for preparation, status queries and the add pass; they sum
     * to 100. handleOnDemandAdd moves the bar from 90 to 100 during its pass.
     */
    private static int HODPercentPrepare = 5;

    private static int HODPercentRefresh = 85;

    private static int HODPercentAdd = 10;

    /**
     * Set by shutDown. The drain, scan, tree and refresh loops test it through isShuttingDown and
     * return early.
     */
    private static volatile boolean shuttingDown = false;

    // shutdown flag - needed so refresh thread ends after workspace closed
    private static volatile boolean workspaceShuttingDown = false;

    // thread group for plugin sub-threads
    // used to manage shutdown between plugin and core subsystems
    private static ThreadGroup subThreads = new ThreadGroup("ClearCaseGroup");

    // Product Settings
    public static final QualifiedName CM_STATUS
            = new QualifiedName("CM", "STATUS");

    public static final QualifiedName CM_PREVIOUS_NAME
            = new QualifiedName("CM", "CMPREVIOUSNAME");

    public static final QualifiedName CM_MOD_TIME
            = new QualifiedName("CM", "CMMODTIME");

    public static final QualifiedName CM_MOD_TIMESTAT
            = new QualifiedName("CM", "CMMODTIMESTAT");

    public static final QualifiedName CM_MOD_TIMESTAMP
            = new QualifiedName("CM", "CMMODTIMESTAMP");

    public static final QualifiedName CM_STATUS_CHANGED
            = new QualifiedName("CM", "CMSTATUSCHANGED");

    /**
     * Per-unit string property holding TRUE_AS_STRING or FALSE_AS_STRING. handleOnDemandAdd offers
     * a unit only when the value is absent or TRUE, and then writes FALSE, so each unit is offered
     * once. handleOnDemandAddBackground turns every FALSE back into TRUE before a full scan.
     */
    public static final QualifiedName ON_DEMAND_ADD_STATUS
            = new QualifiedName("CM", "ONDEMANDADDSTATUS");

    // Marks resources added while not in ClearCase mode
    public static final QualifiedName CM_DISCONNECTED_ADD
            = new QualifiedName("CM", "CMDISCONNECTEDADD");

    /**
     * Read per unit by handleOnDemandAdd. If any unit in a batch holds Boolean.TRUE here, folders
     * are left out of the whole batch's add offer.
     */
    public static final QualifiedName AUTO_CHECKIN_NEW_DIRS
            = new QualifiedName("com.bravoria.clearcase", "autoCheckinNewDirs");

    /**
     * Second token of the view properties written by setProjectSettings; a missing value or NONE
     * marks the project as outside a view. onWorkspaceSave selects models by this property.
     */
    public static final QualifiedName VIEW_TYPE
            = new QualifiedName("CM", "VIEWTYPE");

    public static final QualifiedName VOB_TYPE
            = new QualifiedName("CM", "VOBTYPE");

    /**
     * First token of the view properties. onWorkspaceSave reads it from each project root and uses
     * Unknown when it is absent.
     */
    public static final QualifiedName VIEW_TAG
            = new QualifiedName("CM", "VIEWTAG");

    public static final QualifiedName ACTIVITY_ID
            = new QualifiedName("CM", "ACTIVITYID");

    public static final String TRUE_AS_STRING = new String("TRUE");

    public static final String FALSE_AS_STRING = new String("FALSE");

    /**
     * Caller tags passed as the comment argument of getCMStatus and registerVisibleFile.
     * getCMStatus(IResource, String) returns the same value whatever tag it gets.
     */
    private static final String CMSTATUS_EXTERNAL = new String("(External)");

    private static final String CMSTATUS_ON_DEMAND_ADD = new String("HandleOnDemandAdd");

    private static final String CMSTATUS_ON_RES_ADDED = new String("OnResourceAdded");

    private static final String CMSTATUS_PRODUCE_TREE = new String("ProduceTree");

    /**
     * Queue selectors for produceOnDemand. That method compares with ==, so callers must pass
     * these constants themselves; an equal string built elsewhere selects no queue.
     */
    public static final String PRODUCE_UNITS = new String("PRODUCE_UNITS");

    public static final String PRODUCE_TREE = new String("PRODUCE_TREE");

    public static final String PRODUCE_DIR = new String("PRODUCE_DIR");

    /**
     * produceOnDemand has no queue for this selector: passing it queues nothing and only tries to
     * start the drain thread.
     */
    public static final String PRODUCE_PARENTS = new String("PRODUCE_PARENTS");

    /**
     * updateStatus checks UPDATE_ALL and UPDATE_PARENTS by identity. Any other value, including
     * this one, takes the units as given.
     */
    public static final String UPDATE_UNITS = new String("UPDATE_UNITS");

    public static final String UPDATE_ALL = new String("UPDATE_ALL");

    public static final String UPDATE_PARENTS = new String("UPDATE_PARENTS");


    /**
     * Compared with the file-system name that checkForMVFS reads for a project location.
     */
    private String mvfsString = "MVFS";

    /**
     * Whether providerCheck may still enable the capability activity. It is cleared once the
     * stored preference reads false, or after the activity is enabled; in the second case false is
     * also written to the preference, so later sessions skip the check.
     */
    private boolean checkCapabilities = true;

    // this set of members is for handling ccRefresh capabilities
    private static Bundle ccRefreshBundle = null;

    /**
     * Symbolic name of the optional refresh bundle. addRemoveCcRefreshListenerToHandler and
     * resetCCRefreshMonitor reach that bundle only through reflection.
     */
    private static final String ccRefreshSymbolicName = "com.ibm.rational.clearcase.ccrefresh";

    /**
     * Observer handed to the refresh bundle's handler. It is created on the first
     * connectToClearCase call and reused for both adding and removing, so removal finds the same
     * object.
     */
    private CcStatusListener ccStatusListener = null;

    /**
     * Whether the last connectToClearCase call asked to add the refresh listener rather than
     * remove it.
     */
    private static boolean ccRefreshListenerAdded = false;

    /**
     * Guard shared by the check-out and hijack selection dialogs. It is set around open(), so a
     * call that arrives while one dialog is open returns without opening another.
     */
    private static boolean elementSelectionWasOpen = false;

    /**
     * Cached extended path separator, fetched from ClearCaseConnection on the first
     * getPathSeparator call.
     */
    private static String pathSeparator = null;


    // Ending of Data members.

    /*
     * Private constructor of the singleton; use getInstance().
     */

    private RSCMService() {



        // Every collection is created before the workspace listener is registered at the end. The
        // commands list is set before the two getCommand lookups below, which search it.
        setModelSettings(new CMModelSettings());
        setListOfImagesForCmStatus(new Hashtable());
        setListOfCMEventListeners(new Vector());
        setWindows(new Vector());
        setListOfViewParts(new Vector());
        setListOfUpdateUIListeners(new Vector());
        setListOfResourcesToBeAddedToSourceControl(new Vector());
        setListOfProjectSettings(new Hashtable());
        setListOfSelections(new Hashtable());
        setProjectDescription(new ClearCaseProjectDescription());
        setClearCaseVersion(null);
        setListOfCommands(ProviderMgr.getUiCommands());
        // Both commands must be among ProviderMgr.getUiCommands, because the getCommand result is
        // used without a null check. This service becomes the receiver of both commands.
        getCommand(
                ResourceClass.GetResourceString("IDS_HIJACK_BTN")).setCommandReceiver(
                this);
        getCommand(
                ResourceClass.GetResourceString("IDS_CONNECT_TO_SRC_BTN")).setCommandReceiver(
                this);
        // The service starts in filesystem mode; only startClearCaseMode switches it to ClearCase
        // mode.
        setFilesystemMode();
        // Before initialize, only post-change and post-build events are wanted. initialize
        // registers the same listener again with a wider mask, and for a listener that is already
        // registered this replaces its event set.
        int mask = IResourceChangeEvent.POST_CHANGE
                | IResourceChangeEvent.POST_BUILD;

        ResourcesPlugin.getWorkspace().addResourceChangeListener(
                this,
                mask);

    }


    /*
     * This method cleans RMS Clients before a disconnect.
     * Any other clean up activities that are needed should be implemented here.
     */

    protected void cleanUp() {

        ClearCasePlugin.logTrace("RSCMService.cleanUp: start", null);
        try {

            // It is important to check the state of the RMS before a disconnect.
            if (getModelSettings().getState() == CMState.INITIALIZED)
                getProviderMgr().release();
            // Images are disposed whatever the model state. Any Throwable in this block is logged,
            // so shutDown still completes.
            disposeCMImages();

            ClearCasePlugin.logTrace(
                    "RSCMService::cleanUp: Disconnected from provider",
                    null);

        } catch (Throwable e) {

            ClearCasePlugin.logError(
                    "RSCMService::cleanUp: Exception occured",
                    e);

        }//end catch

    } // end cleanUp method


    /**
     * This method connects project to ClearCase
     * @param inputProject the Input project
     */
    public void connectProject(IProject inputProject) {

        ClearCasePlugin.logTrace("RSCMService.connectProject("
                        + inputProject.getName()
                        + ") start",
                null);

        // setProjectSettings returns false when the project location is not in a view, so nothing
        // is connected.
        if (setProjectSettings(inputProject) == false)
            return;

        UnitStatusCache cache = new UnitStatusCache();

        // The project unit and every descendant go into one cache, whose elements are then read
        // back as CMModel entries.
        Vector list = convertToCMUnits(inputProject);

        cache.addUnits(list);

        // providerCheck may map the provider and call connectProject again. The nested call's
        // providerCheck finds the mapping and returns at once, so the recursion ends after one
        // level.
        providerCheck(inputProject);

        Enumeration e = cache.elements();

        while (e.hasMoreElements()) {

            try {
                UnitStatusCache.CMModel model
                        = (UnitStatusCache.CMModel) e.nextElement();
                // Only models not yet connected are handled. An INVALID model or a failed connect
                // is logged without stopping the loop over the rest.
                if (!model.isConnected()) {
                    if (model.getSettings().getState() != CMState.INVALID) {
                        getCmOperations().connect(model, false);
                        // The description is recorded only after connect returns normally; a
                        // CMConnectException skips it.
                        getProjectDescription().addProjectDescription(inputProject);
                    } else {
                        ClearCasePlugin.logTrace(
                                "Unable to connect "
                                        + inputProject.getName()
                                        + " to source control: Project must be located "
                                        + "in a clearcase view",
                                null);
                    }
                }
            } catch (CMConnectException excep)
            {
                ClearCasePlugin.logError(
                        "Unable to connect "
                                + inputProject.getName()
                                + " to source control: "
                                + excep.getMessage()
                                + ". Keep the connection disabled to work offline",
                        excep);
            } //end catch

        } //end while

        // Visible-folder data is rebuilt after all models are handled, whether or not they
        // connected.
        CCVisibleFolder.refreshVisibleProject(inputProject);

        ClearCasePlugin.logTrace("RSCMService.connectProject("
                        + inputProject.getName()
                        + ") end",
                null);


    }//end connectProject


    /*
         * This method gets the list of UnitStatusCache for a particular structured selection.
         */

    public UnitStatusCache convertSelectionToCMUnits(
            IStructuredSelection selection) {

        UnitStatusCache cache = new UnitStatusCache();

        Vector list = new Vector();

        if (selection != null) {
            Object[] array = selection.toArray();

            if (array != null) {
                if (array.length > 0)
                    for (int i = 0; i < array.length; i++) {
                        // Non-resource elements, resources of closed projects and resources of
                        // projects not mapped to this provider type are dropped. An empty or null
                        // selection yields an empty cache.
                        if (array[i] instanceof IResource) {
                            IResource resource = (IResource) array[i];
                            IProject proj = resource.getProject();
                            if (proj != null) {

                                RepositoryProvider provider
                                        = RepositoryProvider.getProvider(
                                        proj,
                                        ProviderBasePlugin.getTypeId());

                                if (proj.isOpen() && provider != null)
                                    list.addElement(resource);

                            }
                        }
                    }
            }

        }
        if (list.size() > 0) {
            IResource[] listOfObjects = new IResource[list.size()];
            list.copyInto(listOfObjects);
            list.clear();
            // The filtered conversion also drops non-local and phantom resources and closed
            // projects.
            list = convertToCMUnits(listOfObjects);

        } // end if

        cache.addUnits(list);

        return cache;

    } //end ConvertSelectionToCMUnits


    /*
     * This method basically converts the IResouces to CMUnits
     * this faced towards the Resouces representation through ICMRESOURCE
     *
     */

    protected Vector convertToCMUnits(IResource[] objects) {
        // Filtering is on by default, so closed projects, non-local resources and phantom
        // resources are skipped.
        return convertToCMUnits(objects, false);
    }


    /*
     * This method basically converts the IResouces to CMUnits
     * Same as the previous method with a boolean to override filtering
     *
     */

    public Vector convertToCMUnits(IResource[] objects, boolean doNotApplyFilter) {

        // Example: {open project, null, phantom file} gives one unit, for the project, plus a
        // trace for the null. With doNotApplyFilter set, the phantom file would also become a
        // unit.
        Vector list = new Vector();
        IProject project = null;
        for (int i = 0; i < objects.length; i++)

            if (objects[i] == null) {
                ClearCasePlugin.logTraceOptional(
                        "RSCMService::convertToCMUnits: Object at index "
                                + i
                                + " is null",
                        2,
                        false,
                        null);

            } else {
                if (doNotApplyFilter) {
                    list.addElement(new CMUnit(objects[i]));
                }

                else {
                    // Ignore closed projects and resources that are
                    // not on the local filesystem
                    if (objects[i] instanceof IProject) {
                        project = (IProject) objects[i];
                        // A closed project is skipped; its children appear only if the caller put
                        // them in the array.
                        if (!project.isOpen())
                            continue;
                    }
                    if (objects[i].isLocal(IResource.DEPTH_ZERO)
                            && !objects[i].isPhantom())
                        list.addElement(new CMUnit(objects[i]));

                }
            } //end else if

        return list;
    } //end convertToCMUnits


    /*
     * Same as the previous method except this method accepts a single Project as the argument.
     */

    public Vector convertToCMUnits(IProject project) {
        // The project comes first, followed by its descendants in level order from getResources.
        // For a closed project, members() fails, getResources returns null and the filter drops
        // the project, so the result is empty.
        Vector list = new Vector();
        list.addElement(project);
        IResource[] resourceList = getResources(project);
        if (resourceList != null)
            if (resourceList.length > 0)
                for (int i = 0; i < resourceList.length; i++)
                    list.addElement(resourceList[i]);

        if (list.size() > 0) {
            IResource[] array = new IResource[list.size()];
            list.copyInto(array);
            list.clear();
            list = convertToCMUnits(array);
        }

        return list;
    } //end convertToCMUnits


    /**
     * This method disconnects the given project from ClearCase
     * @param inputProject the input project
     */

    public void disconnectProject(IProject inputProject) {

        ClearCasePlugin.logTraceOptional(
                "RSCMService.disconnectProject("
                        + inputProject.getName()
                        + ") start",
                0,
                false,
                null);

        // Units are built the same way as in connectProject, so the same models are found.
        UnitStatusCache cache = new UnitStatusCache();
        Vector list = convertToCMUnits(inputProject);
        cache.addUnits(list);

        // Visible-folder data is cleared before any model is disconnected.
        CCVisibleFolder.clearVisibleProject(inputProject);

        Enumeration e = cache.elements();
        while (e.hasMoreElements()) {
            UnitStatusCache.CMModel model
                    = (UnitStatusCache.CMModel) e.nextElement();
            if (model.isConnected()) {
                // The project's description is updated before each connected model is
                // disconnected.
                getProjectDescription().updateProject(inputProject);
                getCmOperations().disconnect(model);

            }//end if
        } //end while

        ClearCasePlugin.logTraceOptional(
                "RSCMService.disconnectProject("
                        + inputProject.getName()
                        + ") end",
                0,
                false,
                null);

    }//end disconnectProject method


    protected void disposeCMImages() {

        // Every Image value is disposed, but the entries stay in the table, so numberOfCMStatus
        // and getAllCMStatus still count them.
        Enumeration e = getListOfImagesForCmStatus().elements();
        Object image = null;
        while (e.hasMoreElements()) {
            image = e.nextElement();
            if (image instanceof Image)
                ((Image) image).dispose();
        }

    } // end disposeCMImages method


    public void editorActivated(IEditorPart editor) {

        // Only file editors change the selection. The file becomes the current selection of the
        // active workbench window, and setCurrentSelection converts it to units.
        IEditorInput input = editor.getEditorInput();
        if (input instanceof IFileEditorInput) {
            IFileEditorInput fileInput = (IFileEditorInput) input;

            IFile file = fileInput.getFile();

            IStructuredSelection newSelection = new StructuredSelection(file);

            IWorkbenchWindow window = ClearCasePlugin.getActiveWorkbenchWindow();

            setCurrentSelection(window, newSelection);

        } //end if fileinput

    } //end editoractivated



    public int[] getAllCMStatus() {

        // The statuses that have an icon, in Hashtable order rather than sorted. The array is
        // empty when loadImagesForCMStatus loaded nothing, as happens off Windows.
        int[] array = new int[getListOfImagesForCmStatus().size()];

        Enumeration e = getListOfImagesForCmStatus().keys();

        int index = 0;

        while (e.hasMoreElements()) {
            array[index] = ((Integer) e.nextElement()).intValue();
            index++;
        } //end while

        return array;

    } //end getAllCMStatus method


    public Enumeration getAllWorkSpaceProjects() {
        Vector listOfProjects = new Vector();
        IProject[] projects = null;

        IWorkspace ws = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot wsr = null;
        if (ws != null) {
            wsr = ws.getRoot();
        }
        if (wsr != null) {
            projects = wsr.getProjects();
        }

        // Closed projects are left out; a missing workspace or root gives an empty enumeration.
        if (projects != null)
            for (int i = 0; i < projects.length; i++)
                if (projects[i].isOpen())
                    listOfProjects.addElement(projects[i]);

        return listOfProjects.elements();

    } //end getAllWorkSpaceProjects


    /**
     * This method obtains all the resources for a workspace
     * @return a cache with the units of all open projects
     */
    public UnitStatusCache getAllWorkSpaceResources() {

        UnitStatusCache cache = new UnitStatusCache();
        IResource[] list = null;
        Vector listOfUnits = new Vector();
        CMUnit unit = null;

        IProject[] projects
                = ResourcesPlugin.getWorkspace().getRoot().getProjects();

        if ((projects != null) && (projects.length > 0))
            for (int i = 0; i < projects.length; i++) {
                // The project unit is added unfiltered and its descendants through the filtered
                // convertToCMUnits; closed projects contribute nothing.
                if (projects[i].isOpen()) {
                    unit = new CMUnit(projects[i]);
                    listOfUnits.addElement(unit);

                    list = getResources(projects[i]);
                    if ((list != null) && (list.length > 0)) {
                        Vector resourceUnits = convertToCMUnits(list);

                        listOfUnits.addAll(resourceUnits);

                    } //end if
                }
            } //end for

        cache.addUnits(listOfUnits);

        return cache;

    } //end getAllWorkSpaceResources


    public String getClearCaseUtilsPath() {

        String value = null;
        String SCC_CLEARCASE_HOME
                = "SOFTWARE\\Atria\\ClearCase\\CurrentVersion";
        String ROOT_KEY = "HKEY_LOCAL_MACHINE";
        String SCC_CLEARCASE_HOME_KEY = "ProductHome";

        try {

            // Reads the product home from the local machine registry and appends the bin folder. A
            // missing value, or any failure of the lookup, leaves null, which isClearCaseInstalled
            // reads as not installed.
            value
                    = RSRegistryLookUp.getValue(
                    ROOT_KEY,
                    SCC_CLEARCASE_HOME,
                    SCC_CLEARCASE_HOME_KEY);
            if (value != null)
                value = value + "\\bin\\";

        } catch (Throwable e) {
            ClearCasePlugin.logError(
                    "RSCMService::getClearCaseUtilsPath: Exception occured",
                    e);

        } //end catch

        return value;

    } //end getClearCaseUtilsPath method

    /**
     * This method gets the version of ClearCase as reported by VC Connection.
     */

    public String getClearCaseVersion() {
        return clearCaseVersion;

    }


    /**
     * This method gets all of the external ICMCommand objects.
     * An external ICMCommand object is one in group 200.
     */

    public ICMCommand[] getCmCommands() {

        Vector commands = new Vector();
        ICMCommand command = null;

        for (int i = 0; i < getListOfCommands().size(); i++) {
            command = (ICMCommand) getListOfCommands().elementAt(i);
            // Only group 200 commands count. With none, null is returned rather than an empty
            // array, so callers must check for null.
            if (command.getGroup() == 200)
                commands.addElement(command);

        } //end for

        if (commands.size() > 0) {
            ICMCommand[] array = new ICMCommand[commands.size()];
            commands.copyInto(array);
            return array;
        }

        return null;

    } //end method getCmCommands


    public CMOperations getCmOperations() {
        return cmOperations;
    }


    /**
     * This method gets the Status of the resource.
     */

    public int getCMStatus(IResource resource) {
        // Register the resource as visible before reading its status
        CCVisibleFolder.registerVisibleFile(resource.getProject(), resource,
                RSCMService.CMSTATUS_EXTERNAL);

        return getCMStatus(resource, RSCMService.CMSTATUS_EXTERNAL);
    }

    /**
     * Reads the status after registering the resource as visible. When force is set or the status
     * is 4 (unknown), it calls isControlled(true) on a fresh unit and reads the property again.
     * Example: 4 before and 8 after sends updateUI for that one unit; 8 before and 8 after with
     * force set sends nothing.
     */
    public int getCMStatus(IResource resource, boolean force) {
        // explicitly register the resource to be monitored
        boolean register = true;
        boolean updateUIflag = true;
        int status = (register)
                ? getCMStatus(resource)
                : getCMStatus(resource, RSCMService.CMSTATUS_EXTERNAL);
        // 4: unknown status
        if (force || status == 4) {
            CMUnit unit = new CMUnit(resource);
            UnitStatusCache cache = new UnitStatusCache();
            Vector units = new Vector();
            units.add(unit);
            cache.addUnits(units);
            unit.isControlled(true);
            int newStatus = getCMStatus(resource, RSCMService.CMSTATUS_EXTERNAL);
            if (status != newStatus && updateUIflag) {
                updateUI(units, false);
            }
            status = newStatus;
        }
        return status;
    }


    /**
     * Returns 2 for a null or missing resource, a resource without a location, a linked resource
     * whose target is gone, filesystem mode, a closed project, and a property that is unset or
     * fails to read. Otherwise it returns the stored Integer.
     */
    public int getCMStatus(IResource resource, String comment) {
        Integer result = null;

        if (resource == null) {
            return 2;
        }

        if (resource.exists() == false) {
            ClearCasePlugin.logTraceOptional(
                    "RSCMService.getCMStatus() called with a resource that doesn't exist.",
                    3,
                    false,
                    null);
            return 2;
        }

        if ((resource.getLocation() == null)
                || ((resource.isLinked())
                && (resource.getLocation().toFile().exists() == false))) {
            ClearCasePlugin.logTraceOptional(
                    "RSCMService.getCMStatus() called with a resource that doesn't map to a file.",
                    3,
                    false,
                    null);
            return 2;
        }

        if (isClearCaseMode() && resource.getProject().isOpen()) {

            try {

                result = (Integer) resource.getSessionProperty(
                        CM_STATUS);
            } catch (CoreException e) {
                int code = e.getStatus().getCode();
                // missing or non-local resources are expected here
                if (code != IResourceStatus.RESOURCE_NOT_LOCAL
                        && code != IResourceStatus.RESOURCE_NOT_FOUND) {
                    ClearCasePlugin.logError(
                            e.getMessage(),
                            e);
                }
            }
            if (result != null) {
                return result.intValue();
            }
        }

        return 2;
    }// end method getCmStatus


    /**
     * @param buttonText the button text of the command
     * @return the matching command or null
     */
    public Command getCommand(String buttonText) {
        // Returns the first command whose button text equals the argument exactly. Callers pass
        // texts from ResourceClass.GetResourceString, so a command is found only when both sides
        // use the same resource string.
        if (buttonText == null)
            return null;

        Command command = null;

        if (getListOfCommands() != null) {
            Enumeration e = getListOfCommands().elements();

            while (e.hasMoreElements()) {
                command = (Command) e.nextElement();
                if (command.getButtonText().equals(buttonText))
                    return command;
            } //end while
        } // end if

        return null;

    } //end getCommand method


    /**
     * A CoreException is logged and yields null, which getResources treats like a folder without
     * members.
     */
    private IResource[] getContainerMembers(IContainer container) {
        IResource[] list = null;
        try {
            list = container.members();
        } catch (CoreException e) {
            ClearCasePlugin.logError(e.getMessage(), e);
        }

        return list;
    } // end getContainerMembers method


    /**
     * Always returns -1; logs when no icon is registered for the status.
     *
     * @param status
     * @return -1
     */
    public int getIconForCMStatus(int status) {
        Object image = getListOfImagesForCmStatus().get(new Integer(status));
        if (image instanceof Image) {
            return -1;
        }

        ClearCasePlugin.logTrace(
                "RSCMService::getIconForCMStatus: CM Status passed as an argument does not have an icon",
                null);
        return -1;

    }// end geticonforcm method


    public String getId() {
        return "com.bravoria.clearcase.RSCMService";

    } //end getId method


    /**
     * The first call runs the constructor, which also registers the workspace listener; every
     * later call returns that object.
     */
    public static RSCMService getInstance() {
        if (instance == null)
            instance = new RSCMService();

        return instance;
    } //end getInstance


    // need to do this to find the dynamic lib on the local system
    public static String getLibraryLocation(String libraryType) {
        // Maps the four known native library names to DLL files in the plugin install folder. Any
        // other name returns the literal text Unknown Library, not null.
        if (libraryType.equals("RSCMSccJni")) {
            return ClearCasePlugin.getInstallLocation().append("/RSCMSccJni.dll").toOSString();

        } else if (libraryType.equals("RSCMRegistryJni")) {
            return ClearCasePlugin.getInstallLocation().append("/RSCMRegistryJni.dll").toOSString();

        } else if (libraryType.equals("RSCMCalJni")) {
            return ClearCasePlugin.getInstallLocation().append("/RSCMCalJni.dll").toOSString();

        } else if (libraryType.equals("RSCMFileMonitorJni")) {
            return ClearCasePlugin.getInstallLocation().append("/RSCMFileMonitorJni.dll").toOSString();
        }

        return "Unknown Library";

    }//end getLibraryLocation


    public Vector getListOfCMEventListeners() {
        return listOfCMEventListeners;
    }


    public Vector getListOfCommands() {
        return listOfCommands;
    }


    public Hashtable getListOfImagesForCmStatus() {
        return listOfImagesForCmStatus;

    }//end getlistofImages


    public Hashtable getListOfProjectSettings() {
        return listOfProjectSettings;

    }


    public Vector getListOfResourcesToBeAddedToSourceControl() {
        return listOfResourcesToBeAddedToSourceControl;
    }


    public Hashtable getListOfSelections() {
        return listOfSelections;
    }


    public Vector getListOfUpdateUIListeners() {
        return listOfUpdateUIListeners;

    }//end getListOfUpdateUIListeners method


    public Vector getListOfViewParts() {
        return listOfViewParts;

    }//end getListOfViewParts method


    /**
     * This method gets the File System Mode.
     */

    public int getMode() {
        return mode;

    }// end method getmode


    // Returns the current ModelSettings Object
    public CMModelSettings getModelSettings() {
        return modelSettings;

    }// end method getModelssetting


    /**
     * This method gets the Preferences set by the user
     *
     * @param itemId preference key
     * @param valueType 1 boolean, 2 double, 3 float, 4 int, 5 long, 6 string
     * @return the preference value or null
     */

    public Object getPreference(String itemId, int valueType) {
        // An unknown valueType or a missing store gives null. For known types the store returns
        // its default when the key was never set, so a value always comes back.
        IPreferenceStore store
                = ClearCasePlugin.getPlugin().getPreferenceStore();

        Object result = null;

        if (store != null) {
            switch (valueType) {
                case 1 :
                    result = new Boolean(store.getBoolean(itemId));
                    break;

                case 2 :
                    result = new Double(store.getDouble(itemId));
                    break;

                case 3 :
                    result = new Float(store.getFloat(itemId));
                    break;

                case 4 :
                    result = new Integer(store.getInt(itemId));
                    break;

                case 5 :
                    result = new Long(store.getLong(itemId));
                    break;

                case 6 :
                    result = store.getString(itemId);
                    break;
            } // end switch
        } //end if

        return result;

    } //end getPreference method


    /**
     * Method which gets the Version of the current Product Referenced.
     */

    public String getProductVersion() {
        return productVersion;

    }// end method getproudctversion


    public ClearCaseProjectDescription getProjectDescription() {
        return projectDescription;

    }


    public ProviderMgr getProviderMgr() {
        return providerMgr;

    } //end getter


    // Returns the ResourceClass Implementation Data.
    public ResourceClass getResourceData() {
        return resourceData;

    } //end getter method


    /**
     * Collects every descendant level by level. Example: a project holding a.txt and src, where
     * src holds b.java and pkg and pkg holds c.java, gives [a.txt, src, b.java, pkg, c.java].
     * Returns null rather than an empty array when the container has no members or members()
     * fails.
     */
    public IResource[] getResources(IContainer container) {



        IResource[] resourceList = null;
        Vector currentLevel = new Vector();
        Vector nextLevel = new Vector();
        Vector listOfResources = new Vector();
        boolean mayContainFolder = false;
        IResource resource = null;

        try {
            resourceList = container.members();

        } catch (CoreException e) {
            ClearCasePlugin.logError(e.getMessage(), e);
            return null;
        }// end try catch block

        // Collect the direct members first, then walk down folder by
        // folder level until no more folder members are found.

        if ((resourceList != null) && (resourceList.length != 0)) {
            for (int i = 0; i < resourceList.length; i++) {
                listOfResources.addElement(resourceList[i]);
                currentLevel.addElement(resourceList[i]);

            } // end for i

            do {
                mayContainFolder = false;

                for (int i = 0; i < currentLevel.size(); i++) {
                    resource = (IResource) currentLevel.elementAt(i);

                    // Only folders are expanded; files end their branch of the walk.
                    if (resource.getType() == IResource.FOLDER) {
                        resourceList = getContainerMembers((IContainer) resource);
                        if ((resourceList != null)
                                && (resourceList.length > 0)) {
                            mayContainFolder = true;
                            for (int y = 0; y < resourceList.length; y++) {
                                listOfResources.addElement(resourceList[y]);

                                nextLevel.addElement(resourceList[y]);

                            } // end for y
                        }
                    }
                }//end for i

                // The walk stops at the first level where no folder had members, because nextLevel
                // is then empty.
                if (mayContainFolder == false)
                    break;

                currentLevel.removeAllElements();

                // The next level becomes the current one. Copying it to an array first lets
                // nextLevel be emptied for the following pass.
                resourceList = new IResource[nextLevel.size()];
                nextLevel.copyInto(resourceList);
                nextLevel.removeAllElements();

                for (int i = 0; i < resourceList.length; i++)
                    currentLevel.addElement(resourceList[i]);

            } //end dowhile
            while (true);

            // reinitialize resource list then copy and return.
            // ensures array length is equal to number of resources.

            if (listOfResources.size() > 0) {
                resourceList = new IResource[listOfResources.size()];
                listOfResources.copyInto(resourceList);
                return resourceList;

            } else
                return null;
        } else
            return null;
    } //end getResource method


    /**
     * Threads started in this group are the ones shutDown waits for before cleanUp.
     */
    public static ThreadGroup getThreadGroup() {
        return subThreads;
    }


    /**
     * Keeps units only when globalPreference equals requiredPreference, so a call returns either
     * an empty cache or the units whose local preference bits avoid filterLocalPreferences.
     * Example with global 0, required 0 and mask 12: local bits 4 drop the unit (4 & 12 = 4) and
     * local bits 1 keep it. Units with no data, with local value -1, or checked against mask -1
     * are kept. itemId is not read.
     */
    public UnitStatusCache filterUnitsUsingPreferences(
            String itemId,
            int globalPreference,
            int requiredPreference,
            int filterLocalPreferences,
            Vector listOfUnits) {

        Vector list = new Vector();
        ICMResourceData resourceData = null;
        CMUnit unit = null;

        for (int i = 0; i < listOfUnits.size(); i++) {
            unit = (CMUnit) listOfUnits.elementAt(i);
            resourceData = unit.getResourceData();
            if (resourceData != null
                    && resourceData.getCmPreferences() != -1
                    && filterLocalPreferences != -1) {
                if ((resourceData.getCmPreferences()
                        & filterLocalPreferences) == 0) {
                    if (globalPreference == requiredPreference)
                        list.add(unit);
                } //end if
            } //end if
            else if (globalPreference == requiredPreference)
                list.add(unit);
        } //end for

        UnitStatusCache cache = new UnitStatusCache();
        cache.addUnits(list);
        return cache;

    } //end filterUnits method


    public Vector getWindows() {
        return windows;
    } //end getWindows


    /**
     * Scans all workspace resources in a background thread and passes the
     * new ones to handleOnDemandAdd; optionally shows a progress dialog.
     */

    public void handleOnDemandAddBackground(boolean progressMonitor) {

        final String name = "RSCMService.handleOnDemandAddBackground";

        // Only one scan runs at a time. A call made while a scan runs skips straight to the dialog
        // part, which can attach a dialog to the running scan.
        if (!HODProgressRunning) {
            HODProgressPercent = 0;
            HODProgressRunning = true;
            HODProgressCancel = false;

            Runnable runnable = new Runnable() {
                public void run() {

                    int filesProcessed = 0;
                    boolean clearMarks = true;

                    // Recorded first so that HODisCanceled and handleOnDemandAdd recognise this
                    // thread as the scan owner.
                    HODProgressThread = Thread.currentThread();

                    ClearCasePlugin.logTrace(
                            name + " THREAD-START",
                            null);

                    UnitStatusCache mainCache = getAllWorkSpaceResources();

                    // Removes from the cache the units for which all four filters hold; a unit
                    // that fails any one of them stays in the scan.
                    CMUnitUtil.hasUnitsLike(
                            mainCache,
                            new IFilter() {
                                public boolean filter(Object o) {
                                    return (CMUnitUtil.Filters.Controlled.filter(o)
                                            && CMUnitUtil.Filters.IsDerived.filter(o)
                                            && CMUnitUtil.Filters.ResourceDoesNotExist.filter(o)
                                            && CMUnitUtil.Filters.ResourceInRobotJFolder.filter(o));
                                }
                            },
                            CMUnitUtil.FilterType.ALL,
                            true, true);

                    CMUnit unit = null;
                    String onDemandAddStatus = null;

                    Vector units = mainCache.getAllUnits();

                    // There is nothing to scan, so the scan ends as complete and a later call can
                    // start a new one.
                    if (units.size() <= 0) {
                        HODisCanceled(true);
                        return;
                    }

                    // setup results for this run
                    // if any leftover and marked as FALSE, they are marked
                    // as TRUE to enable on demand add processing
                    if (clearMarks) {
                        for (int i = 0; i < units.size(); i++) {
                            unit = (CMUnit) units.elementAt(i);

                            onDemandAddStatus
                                    = (String) unit.getProperty(ON_DEMAND_ADD_STATUS);
                            if (onDemandAddStatus != null
                                    && onDemandAddStatus.equals(FALSE_AS_STRING)) {
                                unit.setProperty(
                                        ON_DEMAND_ADD_STATUS,
                                        TRUE_AS_STRING);
                            }

                        } //end for
                    } //end if

                    // Split the units of unknown status into folders and files
                    // and update the progress indicator as they are queried.

                    HODProgressPercent = HODPercentPrepare;

                    Vector unknownDirList = new Vector();
                    Vector unknownFileList = new Vector();

                    CMUnit unit2 = null;

                    for (int ii = 0; ii < units.size(); ii++) {
                        unit2 = (CMUnit) units.elementAt(ii);

                        // Units with a known status need no query. Unknown ones are split so that
                        // folders, projects and linked resources are queried before files, whose
                        // status can then often be taken from the parent.
                        if (unit2.isStatusUnknown()) {
                            IResource resource = unit2.getResource();
                            int resType = resource.getType();

                            if (resType == IResource.FOLDER
                                    || resType == IResource.PROJECT
                                    || resource.isLinked()) {
                                unknownDirList.add(unit2);
                            } else {
                                unknownFileList.add(unit2);
                            }

                        } //end if unit2.isStatusUnknown
                    } //end for loop

                    // Units already known count as processed from the start.
                    filesProcessed
                            = units.size()
                            - unknownDirList.size()
                            - unknownFileList.size();

                    // Example: 200 units, of which 100 are known, give (5 + 100 * 85) / 200 = 42
                    // percent.
                    HODProgressPercent
                            = (HODPercentPrepare
                            + (filesProcessed * HODPercentRefresh)) / units.size();

                    // folders are queried before files, in batches of
                    // at most maxBatchSize units
                    UnitStatusCache cache = new UnitStatusCache();

                    Vector unknownUnitBatch = new Vector();
                    // A batch is sent when it reaches 60 units or at the last folder, so 130
                    // folders are queried as 60, 60 and 10.
                    int maxBatchSize = 60;

                    int unknownUnitCount = unknownDirList.size();

                    for (int ii = 0; ii < unknownUnitCount; ii++) {
                        unknownUnitBatch.add(unknownDirList.elementAt(ii));

                        if (ii >= unknownUnitCount - 1
                                || unknownUnitBatch.size()
                                >= maxBatchSize) {
                            cache.clear();
                            cache.addUnits(unknownUnitBatch);

                            boolean result
                                    = getCmOperations().queryStatus(cache);

                            // A failed query, shutdown or a user cancel ends the scan through
                            // HODisCanceled, which also resets the shared progress state.
                            if (HODisCanceled(!result || isShuttingDown()))
                                return;

                            filesProcessed += unknownUnitBatch.size();

                            HODProgressPercent
                                    = (HODPercentPrepare
                                    + (filesProcessed * HODPercentRefresh)) / units.size();

                            unknownUnitBatch.clear();

                        } //end if

                    } //end for loop

                    unknownUnitCount = unknownFileList.size();

                    for (int ii = 0; ii < unknownUnitCount; ii++) {
                        unit2 = (CMUnit) unknownFileList.elementAt(ii);

                        IResource resource = unit2.getResource();

                        // A parent that isNotControlled makes the file 16 and an invalid parent
                        // makes it 2, both without a query. Every other file goes into the batch.
                        CMUnit parent = new CMUnit(resource.getParent());

                        // take the status from the parent where it is decisive
                        if (parent.isNotControlled(false))
                            unit2.setStatus(16);
                        else if (parent.isInvalidStatus())
                            unit2.setStatus(2);
                        else
                            unknownUnitBatch.add(unit2);

                        // The send test runs for every file, including files settled by their
                        // parent, so the last index always flushes whatever is pending.
                        if (ii >= unknownUnitCount - 1
                                || unknownUnitBatch.size()
                                >= maxBatchSize) {
                            cache.clear();
                            cache.addUnits(unknownUnitBatch);

                            boolean result
                                    = getCmOperations().queryStatus(cache);

                            if (HODisCanceled(!result || isShuttingDown()))
                                return;

                            unknownUnitBatch.clear();

                        } //end if

                        // Progress counts files by index rather than by completed batches.
                        HODProgressPercent
                                = (HODPercentPrepare
                                + ((filesProcessed + ii)
                                * HODPercentRefresh)) / units.size();

                    } //end forloop

                    // All scanned units go to the add pass, not only the newly queried ones. The
                    // pass runs on this thread with wasACommand set, so the do-not-add preference
                    // bit is ignored and the offer itself is posted to the UI thread.
                    handleOnDemandAdd(units, true, true);

                    ClearCasePlugin.logTrace(
                            name + " THREAD-END",
                            null);

                    // Ends the scan and resets the shared progress fields, even if
                    // handleOnDemandAdd already cleared HODProgressRunning.
                    HODisCanceled(true);

                } //end run
            }; //end runnable

            // The thread belongs to subThreads so shutDown waits for it. It is a daemon so it does
            // not keep the JVM alive, and it runs at minimum priority.
            Thread thread
                    = new Thread(subThreads, runnable, name);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(true);
            thread.start();

        } //end if

        // The dialog is shown only when requested and not already open. It follows whichever scan
        // is running, including one started by an earlier call.
        if (progressMonitor && !HODProgressDialog) {

            try {

                IRunnableWithProgress op = new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor)
                            throws InvocationTargetException, InterruptedException {

                        HODProgressDialog = true;

                        int lastReported = 0;
                        int percent = 0;
                        int changed = 0;

                        monitor.beginTask(
                                ResourceClass.GetResourceString(
                                        "IDS_SCAN_PROGRESS_TITLE"),
                                100);

                        monitor.subTask(
                                ResourceClass.GetResourceString(
                                        "IDS_SCAN_PROGRESS_SUBTASK"));

                        // Polls once a second and reports only the increase since the last report:
                        // a jump from 30 to 42 calls worked(12). Cancel ends the scan through
                        // HODProgressCancel; dismissing only leaves the loop and the scan keeps
                        // running.
                        while (HODProgressRunning && HODProgressPercent < 100) {
                            percent = HODProgressPercent;
                            changed = (percent - lastReported);

                            if (changed > 0) {
                                monitor.worked(changed);
                                lastReported = percent;
                            } //end if

                            if (monitor.isCanceled()) {
                                HODProgressCancel = true;
                                break;
                            }

                            if (ProgressMonitorDialogWithDismiss.isDismissed())
                                break;

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                ClearCasePlugin.logTraceOptional(
                                        "RSCMService.handleOnDemandAddBackground - sleep interrupt",
                                        2,
                                        false,
                                        null);

                            } //end try/catch

                        } //end while

                        // Cleared after the loop, so a later call can show the dialog again.
                        HODProgressDialog = false;

                    } //end run
                }; //end class

                new ProgressMonitorDialogWithDismiss(
                        ClearCasePlugin.getActiveShell()).run(true, true, op);

            } catch (InvocationTargetException e) {
                ClearCasePlugin.logTrace(
                        "RSCMService.handleOnDemandAddBackground - invocation problem",
                        null);

            } catch (InterruptedException e) {
                ClearCasePlugin.logTrace(
                        "RSCMService.handleOnDemandAddBackground - interrupt",
                        null);

            } //end try/catch

        } //end if

    } //end handleOnDemandAddBackground


    /* HODisCanceled called by HOD progress monitor and threads running
     * on-demand add. Cancellation indicated by HODProgressCancel going true
     */
    private static boolean HODisCanceled(boolean forceCancel) {
        // Returns true only on the scan thread, and only when the user cancelled or forceCancel is
        // set. In that case it ends the scan by clearing HODProgressRunning and the owner and
        // setting the bar to 100, which also ends the dialog loop. On any other thread it returns
        // false and changes nothing.
        if (Thread.currentThread()
                == HODProgressThread
                && (HODProgressCancel || forceCancel)) {
            HODProgressRunning = false;
            HODProgressThread = null;
            HODProgressPercent = 100;

            return true;
        }
        return false;

    } //end HODIsCanceled


    /**
     * Handles On Demand Add.
     *
     * @param units
     * @param runAsyncExec
     */
    public void handleOnDemandAdd(
            Vector units,
            boolean runAsyncExec) {
        // wasACommand defaults to false, so the do-not-add preference bit is honoured.
        handleOnDemandAdd(units, runAsyncExec, false);
    }


    /**
     * Same as the previous method; when wasACommand is true the
     * "do not add" preference bit is ignored.
     *
     * @param units
     * @param runAsyncExec
     * @param wasACommand
     */
    public void handleOnDemandAdd(
            Vector units,
            boolean runAsyncExec,
            boolean wasACommand) {

        ClearCasePlugin.logTrace(
                "RSCMService.handleOnDemandAdd(units["
                        + units.size()
                        + "]) start",
                null);

        Vector listOfResourcesToAddToSourceControl = new Vector();
        CMUnit unit = null;
        String onDemandAddStatus = null;
        boolean filterFolders = false;
        // The first unit holding Boolean.TRUE in AUTO_CHECKIN_NEW_DIRS switches folder filtering
        // on for the whole batch and ends this pre-scan.
        for (int ii = 0; ii < units.size(); ii++) {
            unit = (CMUnit) units.elementAt(ii);
            Boolean autoCheckinNewDirs
                    = (Boolean) unit.getProperty(RSCMService.AUTO_CHECKIN_NEW_DIRS);
            ClearCasePlugin.logTraceOptional(
                    "DEBUG: autoCheckinNewDirs is "
                            + (autoCheckinNewDirs == null
                            ? "null"
                            : autoCheckinNewDirs.toString()) +
                            " for - [" + unit.getResource().getName() +
                            "] resource",
                    3,
                    false,
                    null);
            if (autoCheckinNewDirs != null) {
                if (autoCheckinNewDirs == Boolean.TRUE) {
				   ClearCasePlugin.logTraceOptional(
							"autoCheckinNewDirs found set on - [" +
							unit.getResource().getName() +
							"] resource",
							3,
							false,
							null);
                    filterFolders = true;
                    break;
                }
            }
        }
        // Memory for the ancestor walk below. keepList holds folders whose chain up to the project
        // was accepted, and continueList holds folders under a link whose location was rejected.
        // Later units below the same folders are then decided without walking again.
        Vector continueList = new Vector();
        Vector keepList = new Vector();

        for (int i = 0; i < units.size(); i++) {

            // A cancelled scan or shutdown returns before any offer is made, so no unit of this
            // call is offered.
            if (HODisCanceled(false) || isShuttingDown())
                return;
            unit = (CMUnit) units.elementAt(i);
            IProject project = unit.getProject();

            if (Thread.currentThread() == HODProgressThread) {
                // Moves the bar through the last 10 percent: unit 50 of 100 gives 100 - 10 + 500 /
                // 100 = 95.
                HODProgressPercent
                        = 100 - HODPercentAdd + (i * HODPercentAdd) / units.size();
            }

            IResource res = ((unit == null) ? null : unit.getResource());
            IPath path = ((res == null) ? null : res.getLocation());
            File file = ((path == null) ? null : path.toFile());
            // Units whose file is missing on disk are skipped, and so are folders when folder
            // filtering is on.
            if (((file != null) && file.exists()) &&
                  ((filterFolders == false) ||
                   (file.isDirectory() == false))) {
                // A unit qualifies only when it is not controlled, its name is not on the ignore
                // list and its project's status differs from 2.
                if (!unit.isControlled(true)
                        && (!ClearCasePlugin.isIgnoredFile(
                        unit.getResource().getName()))
                        && (getCMStatus(project, CMSTATUS_ON_DEMAND_ADD)
                        != 2)
                        && project != null) {

                    RepositoryProvider provider
                            = RepositoryProvider.getProvider(
                            project,
                            ProviderBasePlugin.getTypeId());

                    if (provider != null) {
                        boolean isDerivedResource = false;

                        IResource resourceToTest = unit.getResource();
                        // A unit that is derived, or has any derived ancestor, is never offered.
                        while (resourceToTest != null) {
                            if (resourceToTest.isDerived()) {
                                isDerivedResource = true;
                                break;
                            }
                            resourceToTest = resourceToTest.getParent();
                        }

                        if (isDerivedResource)
                            continue; // for (int i

                        // Only units that are not controlled or have unknown status go through the
                        // link check.
                        if ((unit.isNotControlled(false))
                                || (unit.isStatusUnknown())) {

                            IResource checkRes = unit.getResource();
                            int check = 0;
                            Vector knownFolders = new Vector();
                            if (((checkRes instanceof IProject) == false) &&
                                  (keepList.contains(checkRes) == false)) {
                                if (continueList.contains(checkRes) == false) {
                                    // Walks up from the unit, recording each folder passed. A
                                    // linked resource on the way gives check 1, and an ancestor
                                    // already in continueList gives 2. Reaching the project, a
                                    // keepList folder or the top gives 0 and marks the recorded
                                    // folders as kept.
                                    while (checkRes != null) {

                                        if (checkRes.isLinked()) {
                                            check = 1;
                                            break;
                                        }

                                        checkRes = checkRes.getParent();

                                        if ((checkRes instanceof IFile) == false) {
                                            knownFolders.add(checkRes);
                                        }

                                        if (checkRes == null) {
                                            check = 0;

                                            keepList.addAll(knownFolders);

                                            break;
                                        }

                                        if (continueList.contains(checkRes)) {
                                            check = 2;
                                            break;
                                        }

                                        if (checkRes != null
                                                && (!keepList.contains(checkRes))
                                                && (!(checkRes instanceof IProject))) {
                                            continue;
                                        }

                                        check = 0;

                                        keepList.addAll(knownFolders);

                                        break;

                                    } // end while
                                } else { // current resource is in continueList
                                    // A resource that is itself in continueList is skipped without
                                    // a walk.
                                    continue;
                                }
                            } else { // current folder is project or in keeplist
                                check = 0;
                            } // end of 'if or else if' block

                            if (check == 2) {
                                // The rejected ancestor is already listed. The folders passed on
                                // the way are added, so their other descendants are skipped at
                                // once.
                                knownFolders.remove(checkRes);
                                continueList.addAll(knownFolders);
                                continue;
                            }

                            // For a link, the status of the linked location decides: 2 or more
                            // keeps the recorded folders and the unit, and anything lower rejects
                            // them. Example: file L/a/x.txt under linked folder L records a and L.
                            // If L's location is rejected, a later L/a/y.txt stops at a with check
                            // 2 and is skipped.
                            if (check == 1) {
                                if (ClearCaseConnection.getCalStatus(
                                        checkRes.getLocation().toOSString())
                                        >= 2) {
                                    keepList.addAll(knownFolders);
                                } else {
                                    continueList.addAll(knownFolders);
                                    continue;
                                }
                            } // end if (check == 1)

                        } // end if (unit.isNotControlled(false)) ...

                        onDemandAddStatus
                                = (String) unit.getProperty(ON_DEMAND_ADD_STATUS);
                        // The property is set to FALSE as the unit is queued, so the unit is not
                        // offered again until a full scan resets it.
                        if (onDemandAddStatus == null
                                || onDemandAddStatus.equals(TRUE_AS_STRING)) {
                            listOfResourcesToAddToSourceControl.addElement(unit);
                            unit.setProperty(
                                    ON_DEMAND_ADD_STATUS,
                                    FALSE_AS_STRING);
                        } //end if
                    } // end if provider
                } //end isControlled() if
            } else {
               // file is missing, or is a folder while folders are filtered
               String resName = ((res == null) ? "Unknown" : 
                                 res.getName());
			   ClearCasePlugin.logTraceOptional(
						"autoCheckinNewDirs filtered folder - [" +
						resName + "] resource",
						3,
						false,
						null);
            }
        } //end for loop

        // Type 4 returns an Integer whenever the store exists. Without a store, 3 is used, and
        // onDemand does nothing for 3.
        Integer result
                = (Integer) RSCMService.getInstance().getPreference(
                "com.bravoria.resourcemanagement.cmui.WhenNewResourcesAreAdded",
                4);

        if (Thread.currentThread() == HODProgressThread) {
            HODProgressPercent = 100;
            HODProgressRunning = false;
        }

        int currentAddToSourcePref
                = ((result != null)
                ? result.intValue()
                : 3);

        // Clears bit 2 of the preference: 3 becomes 1 and 2 becomes 0.
        if (wasACommand) {
            int dnPref = 2;
            currentAddToSourcePref &= ~dnPref;

        }

        // onDemand may open dialogs, so the async path hands a copy of the list to the UI thread.
        // The direct call below must already run on the UI thread whenever a dialog can appear,
        // because the dialogs take their shell from Display.getCurrent.
        if (runAsyncExec) {
            final Vector listFinal = (Vector) listOfResourcesToAddToSourceControl.clone();
            final int resultFinal = currentAddToSourcePref;

            ClearCasePlugin.getCurrentDisplay().asyncExec(
                    new Runnable() {

                        public void run() {

                            ClearCasePlugin.logTrace(
                                    "RSCMService.handleOnDemandAdd AsyncExec-START",
                                    null);

                            onDemand(
                                    listFinal,
                                    "com.bravoria.resourcemanagement.cmui.WhenNewResourcesAreAdded",
                                    resultFinal);

                            ClearCasePlugin.logTrace(
                                    "RSCMService.handleOnDemandAdd AsyncExec-END",
                                    null);

                        }
                    }
            );

        } else {
            onDemand(
                    listOfResourcesToAddToSourceControl,
                    "com.bravoria.resourcemanagement.cmui.WhenNewResourcesAreAdded",
                    currentAddToSourcePref);
        }

        ClearCasePlugin.logTrace(
                "RSCMService.handleOnDemandAdd end",
                null);

    } //end handleOnDemandAdd


    /*
     * Attaches to the provider and registers the workspace and
     * workbench listeners.
     */

    private void initialize() throws Throwable {

        ClearCasePlugin.logTrace("RSCMService.initialize start", null);

        // The provider manager and the operations must exist before attach. A failed attach is
        // rethrown, so startClearCaseMode falls back to filesystem mode.
        resourceData = new ResourceClass();

        setProviderMgr(new ProviderMgr(this));

        setCmOperations(new CMOperations(this));

        try {

            getProviderMgr().attach();

        } catch (CMConnectException excep) {

            ClearCasePlugin.logError(excep.getMessage(), excep);
            throw excep;

        } //end try/catch

        setProductVersion(ClearCaseConnection.getCCProduct());

        ClearCasePlugin.logTrace(
                "RSCMService.initialize: CC version = "
                        + ClearCaseConnection.getCCProduct()
                        + " "
                        + ClearCaseConnection.getCCVersion(),
                null);

        // The bundle version header is parsed by PluginVersionIdentifier only for the trace line.
        String version
                = (String) ClearCasePlugin.getPluginBundle().getHeaders().get(
                Constants.BUNDLE_VERSION);

        ClearCasePlugin.logTrace(
                "                        CC plugin version = "
                        + (new PluginVersionIdentifier(version)), null);

        // Register the workbench listeners on the UI thread.

        ClearCasePlugin.getCurrentDisplay().asyncExec(new Runnable() {
            public void run() {
                ClearCasePlugin.logTrace(
                        "RSCMService.initialize AsyncExec-START registerWorkbenchListeners",
                        null);
                registerWorkbenchListeners();
                ClearCasePlugin.logTrace(
                        "RSCMService.initialize AsyncExec-END registerWorkbenchListeners ",
                        null);
            } //end run
        }); //end asyncExec

        // Adds pre-delete and pre-close events, which resourceChanged uses to disconnect projects,
        // to the events registered in the constructor. PRE_BUILD has no case there.
        int mask = IResourceChangeEvent.POST_CHANGE
                | IResourceChangeEvent.PRE_DELETE
                | IResourceChangeEvent.PRE_CLOSE
                | IResourceChangeEvent.PRE_BUILD
                | IResourceChangeEvent.POST_BUILD;

        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, mask);
        // The service is one of its own update listeners, so every updateUI call also reaches
        // update() below, which refreshes resources and property sheets.
        registerUpdateUIListener(this);

        ClearCasePlugin.logTrace("RSCMService.initialize end", null);



    } //end initialize method

    /**
     * @return true if ClearCase is installed
     */

    public boolean isClearCaseInstalled() {

        String path = getClearCaseUtilsPath();
        if (path != null)
            return true;
        return false;

    } //end isClearCaseInstalled


    /**
     * @return true if File System is in ClearCase Mode
     */
    public boolean isClearCaseMode() {
        // Mode 1 is set only by setClearCaseMode and mode 0 only by setFilesystemMode.
        return mode == 1;

    }


    /**
     * @return true if File System is in File System  Mode
     */

    public boolean isFilesystemMode() {
        return mode == 0;

    }


    public static boolean isShuttingDown() {
        return shuttingDown;
    }


    public static boolean isWorkspaceShuttingDown() {
        return workspaceShuttingDown;
    }


    /**
     * Writes the static flag, so it affects every thread that polls isShuttingDown.
     */
    public void setShuttingDown(boolean shutdown) {
        shuttingDown = shutdown;
    }


    /**
     * This method loads various images for all the status
     */
    protected void loadImagesForCMStatus() {

        try {


            // Icons load only on Windows, keyed by status: 32 for checked out, 8 for checked in
            // and 4 for unknown. Elsewhere the table stays empty.
            if (IsWindows) {

                IPath path = ClearCasePlugin.getInstallLocation();
                String iconPath = null;
                Image image = null;
                int status = 0;

                //checked out
                iconPath = path.append("/icons/cm/checkedout.ico").toOSString();
                status = 32;
                // Display.getCurrent is null off the UI thread, so this method must run on it. Any
                // failure empties the whole table.
                image = new Image(Display.getCurrent(), iconPath);
                if (image != null) {
                    getListOfImagesForCmStatus().put(new Integer(status), image);
                }

                //Checked in
                iconPath = path.append("/icons/cm/checkedin.ico").toOSString();
                status = 8;
                image = new Image(Display.getCurrent(), iconPath);
                if (image != null) {
                    getListOfImagesForCmStatus().put(new Integer(status), image);
                }

                // Unkown
                iconPath = path.append("/icons/cm/unknown.ico").toOSString();
                status = 4;
                image = new Image(Display.getCurrent(), iconPath);
                if (image != null) {
                    getListOfImagesForCmStatus().put(new Integer(status), image);
                }



            } // end if IsWindows

        } // end try
        catch (Throwable e) {

            ClearCasePlugin.logError(
                    "RSCMService::loadImagesForCMStatus: Exception occured",
                    e);

            getListOfImagesForCmStatus().clear();

        } // end catch

    } // end loadimages


    public Vector notifyCMOpListener(
            int eventFlag,
            ICMCommand command,
            Vector resources) {
        if (ClearCasePlugin.getPlugin().isDebugging())
            ClearCasePlugin.logTraceOptional(
                    "RSCMService.notifyCMOpListener(event="
                            + eventFlag
                            + ")",
                    3,
                    false,
                    null);

        CMEventsListenerData listenerData = null;
        // Only the first interested listener is consulted, and its answer ends the loop. With bit
        // 0x20 (callers here pass 32) it returns that listener's filtered list; if the listener
        // throws, it returns an emptied list, which cancels the operation for every unit. With bit
        // 0x80 it forwards the change and returns null. Any other interested flag returns the list
        // unchanged.
        for (int i = 0; i < getListOfCMEventListeners().size(); i++) {
            listenerData
                    = (CMEventsListenerData) getListOfCMEventListeners().elementAt(i);

            if (listenerData.isInterested(eventFlag))
                if ((eventFlag & 0x20) != 0)
                    try {
                        return listenerData.getListener().onBeforeCMOperation(
                                command,
                                resources);
                    } catch (Exception e) {
                        resources.clear();
                        return resources;
                    }
                else if ((eventFlag
                        & 0x80) != 0) {
                    listenerData.getListener().onMultiResourceContentChanged(
                            command,
                            resources);
                    return null;
                } else
                    return resources;
        }
        return resources;
    }// end method notifyCMOpListener


    /**
     * The trace line reads the resource location, so with debugging on the resource must have one.
     */
    public void notifyListeners(int eventFlag, IResource resourceAffected) {
        if (ClearCasePlugin.getPlugin().isDebugging())
            ClearCasePlugin.logTraceOptional(
                    "RSCMService.notifyListeners(event="
                            + eventFlag
                            + ","
                            + resourceAffected.getLocation().toOSString()
                            + ")",
                    3,
                    false,
                    null);

        CMEventsListenerData listenerData = null;

        for (int i = 0; i < getListOfCMEventListeners().size(); i++) {
            listenerData
                    = (CMEventsListenerData) getListOfCMEventListeners().elementAt(i);


            // Each interested listener is called in turn, and the first matching bit among 2, 4,
            // 8, 0x40 and 0x10 picks its handler. The resource must be an IFile for 4 and 8 and an
            // IProject for 0x40 and 0x10. A flag with none of these bits ends the loop at the
            // first interested listener.
            if (listenerData.isInterested(eventFlag))
                if ((eventFlag & 2)
                        != 0) {
                    listenerData.getListener().onResourceCMStatusChanged(resourceAffected);
                } else if ((eventFlag
                        & 4)
                        != 0) {
                    listenerData.getListener().onResourceContentChanged(
                            (IFile) resourceAffected);
                } else if ((eventFlag & 8) != 0) {
                    listenerData.getListener().onSaveBeforeCMOperation(
                            (IFile) resourceAffected);
                } else if ((eventFlag
                        & 0x40) != 0) {

                    listenerData.getListener().onBeforeProjectMove(
                            (IProject) resourceAffected);
                } else if ((eventFlag & 0x10) != 0) {
                    listenerData.getListener().onProjectMove(
                            (IProject) resourceAffected);
                } else
                    return;
        }
    }


    public void notifyPerformSave(IFile[] files) {
        if (files == null || files.length == 0)
            return;

        // Event 8 reaches onSaveBeforeCMOperation once for each file.
        for (int i = 0; i < files.length; i++)
            notifyListeners(8, files[i]);


    }


    public int numberOfCMStatus() {
        return getListOfImagesForCmStatus().size();

    } //end numberOfCMStatus


    /*
     * Applies the given preference item to the units: add to source control,
     * check out, check in or hijack, either with a dialog or silently.
     * Returns the check-out dialog result where the preference asks for it.
     */

    public int onDemand(Vector units, String itemId, int globalPreference) {

        // Returns 0 unless a check-out pass supplies a dialog result.
        int returnCode = 0;

        if (units.isEmpty()) {
            return returnCode;
        }



        ClearCasePlugin.logTrace(
                "RSCMService.onDemand(units["
                        + units.size()
                        + "],itemID "
                        + itemId
                        + ",pref="
                        + globalPreference
                        + ") start",
                null);


        // In ClearCase mode the units are redrawn first, except when the workspace is closing.
        if (isClearCaseMode()
                && !itemId.equals("com.bravoria.resourcemanagement.cmui.WhenWorkspaceIsClosed"))
            updateUI(units, false);

        // Preference 3 makes nothing run; it is also the fallback handleOnDemandAdd uses when no
        // preference is stored.
        if (globalPreference == 3) {
            ClearCasePlugin.logTrace(
                    "RSCMService::onDemand: Preference for "
                            + itemId
                            + " is not available",
                    null);

            return returnCode;

        }

        UnitStatusCache cache = new UnitStatusCache();

        if (isClearCaseMode()
                && (itemId.equals("com.bravoria.resourcemanagement.cmui.WhenNewResourcesAreAdded"))
                ) {
            // Two passes over the same units: required 0 with local mask 768 opens the selection
            // dialog, and required 1 with mask 640 adds quietly. filterUnitsUsingPreferences keeps
            // units only when the global value equals the required one. So global 0 runs only the
            // dialog pass, global 1 only the quiet pass, and other values neither.
            int localPrefs
                    = 768;

            int glbPref = globalPreference;
            cache
                    = filterUnitsUsingPreferences(
                    itemId,
                    glbPref,
                    0,
                    localPrefs,
                    units);

            onDemandAdd(cache, false);
            // The cache is cleared and replaced. onDemandAdd gave its job a copy, so this does not
            // touch units already scheduled.
            cache.clear();

            cache
                    = filterUnitsUsingPreferences(
                    itemId,
                    globalPreference,
                    1,
                    640,
                    units);

            onDemandAdd(cache, true);

        } // end add command

        else if (isClearCaseMode()
                && (itemId.equals("WhenCheckedInFilesAreEdited"))) {
            cache
                    = filterUnitsUsingPreferences(
                    itemId,
                    globalPreference,
                    0,
                    12,
                    units);
            int rc = onDemandCheckOut(cache, false);

            // The dialog pass result is returned when bits 1 and 2 of the global value are both
            // clear, and the quiet pass result when bit 1 is set. For a global value of 2 the
            // return stays 0.
            if ((globalPreference & 1) == 0
                    && (globalPreference & 2)
                    == 0)
                returnCode = rc;

            cache.clear();

            cache
                    = filterUnitsUsingPreferences(
                    itemId,
                    globalPreference,
                    1,
                    10,
                    units);

            rc = onDemandCheckOut(cache, true);

            if ((globalPreference & 1)
                    == 1)
                returnCode = rc;

        }//end else if for "is edited"

        else if (isClearCaseMode()
                && (itemId.equals("WhenCheckedInFilesAreSaved"))) {

            // Same two-pass scheme as the edit branch, with masks 40 and 24 in place of 12 and 10.
            cache
                    = filterUnitsUsingPreferences(
                    itemId,
                    globalPreference,
                    0,
                    40,
                    units);

            int rc = onDemandCheckOut(cache, false);

            if ((globalPreference & 1) == 0
                    && (globalPreference & 2)
                    == 0)
                returnCode = rc;

            cache.clear();

            cache
                    = filterUnitsUsingPreferences(
                    itemId,
                    globalPreference,
                    1,
                    24,
                    units);

            rc = onDemandCheckOut(cache, true);

            if ((globalPreference & 1)
                    == 1)
                returnCode = rc;

        }//end else if for "save event"

        else if (isClearCaseMode()
                && (itemId.equals(
                "com.bravoria.resourcemanagement.cmui.WhenWorkspaceIsClosed"))) {
            // Mask -1 turns local preferences off, so every unit passes the pass whose required
            // value equals the global one. onDemandCheckIn shows its dialog through syncExec, so
            // this branch does not depend on the calling thread for the dialog.
            cache
                    = filterUnitsUsingPreferences(
                    itemId,
                    globalPreference,
                    0,
                    -1,
                    units);

            onDemandCheckIn(cache, false);
            cache.clear();

            cache
                    = filterUnitsUsingPreferences(
                    itemId,
                    globalPreference,
                    1,
                    -1,
                    units);

            onDemandCheckIn(cache, true);
        }//end else if for WhenWorkspaceIsClosed

        else if (itemId.equals(
                "WhenCheckedInFilesAreEditedHJ")) {
            // Unlike the other branches, hijack runs in filesystem mode too.
            cache
                    = filterUnitsUsingPreferences(
                    itemId,
                    globalPreference,
                    0,
                    12,
                    units);

            onDemandHijack(cache, false);
            cache.clear();

            cache
                    = filterUnitsUsingPreferences(
                    itemId,
                    globalPreference,
                    1,
                    10,
                    units);

            onDemandHijack(cache, true);
        }//end else if hijack command

        ClearCasePlugin.logTrace("RSCMService.onDemand itemID end", null);

        return returnCode;

    } //end onDemand method


    /**
     * @param cache
     * @param beQuiet
     */

    protected void onDemandAdd(UnitStatusCache cache, boolean beQuiet) {

        String comment
                = ResourceClass.GetResourceString(
                "elementSelectionDialog.Adding_elements_to_source_control");
        int cmd = 4;
        boolean useElementSD = true;
        boolean keepCheckedOut = false;

        // remove any files that are in a robot J folder or a temporary folder.

        if (cache.isEmpty() == false) {

            CMUnitUtil.hasUnitsLike(
                    cache,
                    CMUnitUtil.Filters.ResourceInRobotJFolder,
                    CMUnitUtil.FilterType.ALL,
                    true,
                    true);

            if (cache.isEmpty() == false) {

                CMUnitUtil.hasUnitsLike(
                        cache,
                        CMUnitUtil.Filters.ResourceInTempFolder,
                        CMUnitUtil.FilterType.ALL,
                        true,
                        true);

            }

        } //end if

        if (cache.isEmpty())
            return;

        ElementSelectionDialog frmElems = null;
        // With useElementSD fixed to true, units are added only quietly or after the dialog's OK.
        // The dialog needs Display.getCurrent, so a non-quiet call must come from the UI thread.
        if (beQuiet == false && cache.isEmpty() == false && useElementSD) {

            frmElems
                    = new ElementSelectionDialog(
                    Display.getCurrent().getActiveShell(),
                    cache,
                    cmd,
                    ResourceClass.GetResourceString(
                            "elementSelectionDialog.Add_Elements_to_Source_Control"),
                    true);
            frmElems.open();

            // The comment and keep-checked-out choice come from the dialog. A quiet add uses the
            // resource-string comment and false.
            comment = frmElems.getComment();
            keepCheckedOut = frmElems.getKeepCheckedOut();

        }

        if (cache.isEmpty() == false) {
            if (beQuiet || useElementSD == false || frmElems != null)
                if (frmElems == null
                        || frmElems.okaySelected) {
                    // The job gets its own cache because onDemand clears the caller's cache as
                    // soon as this method returns, while the job runs later.
                    UnitStatusCache jobCache = new UnitStatusCache();

                    jobCache.addUnits(cache.getAllUnits());
                    AddToSourceJob atsJob = new AddToSourceJob(
                            "Adding_To_Source", jobCache, comment,
                            keepCheckedOut);
                    atsJob.schedule();

                }//end if frmElems
        } //end if cache.isEmpty

    } //end onDemandAdd method


    /**
     * Static and synchronized because the check-out and hijack paths of every caller share the one
     * flag.
     */
    public static synchronized void setElementSelectionWasOpen(boolean wasOpen) {
        elementSelectionWasOpen = wasOpen;
    }

    public static synchronized boolean getElementSelectionWasOpen() {
        return elementSelectionWasOpen;
    }


    /**
     * New onDemandCheckIn API
     *
     * @param cache
     * @param beQuiet
     */

    protected void onDemandCheckIn(UnitStatusCache cache, boolean beQuiet) {

        String comment
                = ResourceClass.GetResourceString(
                "elementSelectionDialog.Checking_in_elements");

        int cmd = 2;

        boolean keepCheckOut = false;
        boolean useElementSD = true;

        //////////////// This code handles cm event listener notification ////////////////////////
        CheckinCommand checkinCommand = new CheckinCommand(null,
                200,
                "cc_checkin");
        // Listeners may shrink the list before check-in. The caller's cache is cleared and a new
        // one is built from the answer, so callers must not rely on their cache afterwards.
        Vector vResources = CMTypeConverter.getVectorFromUSCache(cache);

        Vector vCache = notifyCMOpListener(32,
                checkinCommand,
                vResources);

        cache.clear();
        cache = CMTypeConverter.getUSCacheFromVector(vCache);

        // remove any files that are in a robot J folder.
        if (cache.isEmpty() == false) {

            CMUnitUtil.hasUnitsLike(
                    cache,
                    CMUnitUtil.Filters.ResourceInRobotJFolder,
                    CMUnitUtil.FilterType.ALL,
                    true,
                    true);

        }

        if (cache.isEmpty())
            return;

        // Drops units that are not checked out. If this empties the cache, the dialog and the
        // check-in below do nothing.
        CMUnitUtil.hasUnitsLike(
                cache,
                new IFilter() {
                    public boolean filter(Object o) {
                        CMUnit unit = (CMUnit) o;

                        // Remove units that are not checked out
                        if (unit.isCheckedOut(true))
                            return false;
                        else
                            return true;

                    }
                },
                CMUnitUtil.FilterType.ALL,
                true,
                true);

        ElementSelectionDialog frmElems = null;
        boolean wasSynched = false;

        if (beQuiet == false && cache.isEmpty() == false && useElementSD) {

            // The dialog is built and opened through syncExec, so it does not need the caller to
            // be on the UI thread. CCDialogRunnable keeps the dialog so it can be read afterwards.
            Display display = Display.getDefault();
            CCDialogRunnable dialogRunnable = new CCDialogRunnable(cmd, cache);
            display.syncExec(dialogRunnable);
            frmElems = dialogRunnable.getElementSelectionDialog();

            comment = frmElems.getComment();
            keepCheckOut = frmElems.getKeepCheckedOut();

            wasSynched = true;

        } //end if useelementsd

        if (cache.isEmpty() == false) {
            if (beQuiet || useElementSD == false || frmElems != null)
                if (frmElems == null
                        || frmElems.okaySelected) {

                    // After a dialog, the check-in also runs on the UI thread; a quiet check-in
                    // runs on the calling thread.
                    if (wasSynched) {
                        final CMOperations cmOperationsFinal = cmOperations;
                        final String commentFinal = comment;
                        final UnitStatusCache cacheFinal = cache;
                        final boolean keepCheckOutFinal = keepCheckOut;

                        Runnable runMe = new Runnable() {
                            public void run() {
                                cmOperationsFinal.checkin(
                                        cacheFinal,
                                        commentFinal,
                                        keepCheckOutFinal);
                            }
                        };
                        Display display = Display.getDefault();
                        display.syncExec(runMe);
                    } else {
                        cmOperations.checkin(
                                cache,
                                comment,
                                keepCheckOut);
                    }
                }//end if frmElems
        } //end if cache.isEmpty

    } //end onDemandCheckIn method

    /**
     * @param cache
     * @param beQuiet
     */

    protected int onDemandCheckOut(UnitStatusCache cache, boolean beQuiet) {

        String comment
                = ResourceClass.GetResourceString(
                "elementSelectionDialog.Checking_out_elements_from_source_control");
        int cmd = 1;
        boolean useElementSD = true;
        // returnCode starts at -1 and is replaced by the dialog's open() result when a dialog is
        // shown. It is set back to -1 if checkout reports failure, and an empty cache returns 0.
        int returnCode = -1;
        //////////////// This code handles cm event listener notification ////////////////////////
        CheckoutCommand checkoutCommand
                = new CheckoutCommand(
                null,
                200,
                "cc_checkout");

        Vector vResources = CMTypeConverter.getVectorFromUSCache(cache);

        // As in check-in, listeners may shrink the list, and the caller's cache is emptied and
        // replaced.
        Vector vCache = notifyCMOpListener(32, checkoutCommand, vResources);


        cache.clear();

        cache = CMTypeConverter.getUSCacheFromVector(vCache);


        if (cache.isEmpty())
            return 0;

        // A special filter is created to remove any resources that
        // are not controlled.
        CMUnitUtil.hasUnitsLike(
                cache,
                new IFilter() {
                    public boolean filter(Object o) {
                        CMUnit unit = (CMUnit) o;

                        // returns true if unit is not controlled
                        if (unit.isControlled(true))
                            return false;
                        else
                            return true;

                    }

                },
                CMUnitUtil.FilterType.ALL,
                true,
                true);

        // Units that are not checked in are dropped as well, after the uncontrolled ones.
        CMUnitUtil.hasUnitsLike(
                cache,
                new IFilter() {
                    public boolean filter(Object o) {
                        CMUnit unit = (CMUnit) o;

                        if (unit.isCheckedIn())
                            return false;
                        else
                            return true;

                    }

                },
                CMUnitUtil.FilterType.ALL,
                true,
                true);

        ElementSelectionDialog frmElems = null;

        if (beQuiet == false && cache.isEmpty() == false && useElementSD) {

            // The dialog takes its shell from Display.getCurrent, so a non-quiet check-out must
            // run on the UI thread.
            frmElems
                    = new ElementSelectionDialog(
                    Display.getCurrent().getActiveShell(),
                    cache,
                    cmd,
                    ResourceClass.GetResourceString(
                            "elementSelectionDialog.Check_Out_Elements"),
                    true);

            // If another check-out or hijack dialog is open, for instance the one whose event loop
            // dispatched this call, the method returns -1 without opening a second dialog.
            if (getElementSelectionWasOpen()) {
                return returnCode;
            }
            setElementSelectionWasOpen(true);
            returnCode = frmElems.open();
            setElementSelectionWasOpen(false);

            comment = frmElems.getComment();

        } //end if useelementsd

        // On Windows a null comment skips the check-out; on other systems the check-out proceeds
        // with it.
        if (cache.isEmpty() == false && ((comment != null) || (IsWindows == false))) {
            if (beQuiet || frmElems != null)
                if (((frmElems == null) || (frmElems.okaySelected == true))) {

					boolean successful = cmOperations.checkout(cache, comment);
					if (successful == false) {
						returnCode = -1;
					}

                    setElementSelectionWasOpen(false);

				    // Redraws the units whether or not the checkout succeeded.
				    updateUI(cache.getAllUnits(), false);

                }//end if frmElems == null || ....

        } //end if cache.isEmpty()
        
        return returnCode;

    } //end onDemandCheckOut method

    protected void onDemandHijack(UnitStatusCache cache, boolean beQuiet) {

        //////////////// This code handles cm event listener notification ////////////////////////
        HijackCommand hijackCommand = new HijackCommand(null, 200);

        Vector vResources = CMTypeConverter.getVectorFromUSCache(cache);
        Vector vCache = notifyCMOpListener(32, hijackCommand, vResources);

        cache.clear();
        cache = CMTypeConverter.getUSCacheFromVector(vCache);


        if (cache.isEmpty())
            return;

        CMUnitUtil.hasUnitsLike(
                cache,
                new IFilter() {
                    public boolean filter(Object o) {
                        CMUnit unit = (CMUnit) o;

                        // remove writable units
                        if (!unit.isWritable())
                            return false;
                        else
                            return true;

                    }

                },
                CMUnitUtil.FilterType.ALL,
                true,
                true);

        ElementSelectionDialog frmElems = null;

        // Same single-dialog guard as check-out. The dialog needs the UI thread because its shell
        // comes from Display.getCurrent.
        if (beQuiet == false && cache.isEmpty() == false) {

            Shell shell = Display.getCurrent().getActiveShell();
            frmElems
                    = new ElementSelectionDialog(
                    shell,
                    cache,
                    12,
                    ResourceClass.GetResourceString(
                            "elementSelectionDialog.Hijack_Elements"),
                    true);

            if (getElementSelectionWasOpen()) {
                return;
            }
            setElementSelectionWasOpen(true);
            frmElems.open();
            setElementSelectionWasOpen(false);

        }

        if (cache.isEmpty() == false) {
            if (beQuiet || (frmElems != null && frmElems.okaySelected)) {

                // A fresh command with this service as receiver runs the hijack on the remaining
                // read-only units. Listeners were already asked with the first command.
                HijackCommand hijackCMD = new HijackCommand(null, 200);
                hijackCMD.setCommandReceiver(this);
                hijackCMD.execute(cache);

                setElementSelectionWasOpen(false);

				if (isClearCaseMode()) {
					updateUI(cache.getAllUnits(), false);
				}

            } //end if frmElems
        } //end if cache.isEmpty

    } //end onDemandHijack


    protected void onProjectOpenOrClose(IProject project) {
        ClearCasePlugin.logTrace(
                "RSCMService.onProjectOpenOrClose("
                        + project.getName()
                        + ") start",
                null);

        // Opening or closing a project changes which selected resources convert to units, so each
        // window's stored selection is converted again.
        Enumeration e = getListOfSelections().elements();
        SelectionMapToCMUnits map;
        IStructuredSelection selection;
        while (e.hasMoreElements()) {
            map = (SelectionMapToCMUnits) e.nextElement();
            selection = map.getStructuredSelection();
            if (selection != null && selection.isEmpty() == false)
                map.setCache(convertSelectionToCMUnits(selection));
        }

        if (project.isOpen()) {

            // An opened project is connected. Unless produce-on-demand is on, its status is then
            // queried in a thread, and this comment string selects the recursive query.
            connectProject(project);

            produce(convertToCMUnits(project), true, "onProjectOpenOrClose");

        } else {
            // For a closed project, the views are told through an empty map on the UI thread, and
            // the project's visible-folder data is dropped.
            ClearCasePlugin.getCurrentDisplay().asyncExec(
                    new Runnable() {
                        public void run() {

                            ClearCasePlugin.logTrace(
                                    "RSCMService.onProjectOpenOrClose AsyncExec-START updateUI ",
                                    null);

                            updateUI(
                                    new SelectionMapToCMUnits(),
                                    false);

                            ClearCasePlugin.logTrace(
                                    "RSCMService.onProjectOpenOrClose AsyncExec-END updateUI ",
                                    null);

                        }
                    } //end runnable
            ); //end asyncExec

            CCVisibleFolder.clearVisibleProject(project);
        } //end else

        ClearCasePlugin.logTrace(
                "RSCMService.onProjectOpenOrClose("
                        + project.getName()
                        + ") end",
                null);

    }//end onProject methods


    /**
     * @param resource
     */

    public void onResourceAdded(IResource resource) {

        if (resource == null
                || resource.exists() == false
                || resource.getLocation() == null)
            return;

        CMUnit unit = new CMUnit(resource);

        // If the project's status is 2, the new resource is marked 2 and not queued. Otherwise it
        // joins the list that resourceChanged hands to a handler job after the delta walk.
        int status = getCMStatus(unit.getProject(), CMSTATUS_ON_RES_ADDED);

        if (status != 2) {
            // Mark the new resource as unknown and queue it for on-demand add
            unit.setProperty(CM_STATUS, new Integer(4));
            getListOfResourcesToBeAddedToSourceControl().addElement(unit);

        } else {
            unit.setProperty(
                    CM_STATUS,
                    new Integer(2));

        }

        ClearCasePlugin.logTraceOptional(
                "RSCMService::OnResourceAdded: Resource "
                        + resource.getLocation().toOSString()
                        + " was added",
                2,
                false,
                null);

    }  //end onResourceAdded method


    public boolean shutDown(boolean workspaceClose) {

        // Returns false when background threads outlive the wait, and true otherwise.
        boolean ret = true;

        // do nothing unless in filesystem or ClearCase mode
        if (!isClearCaseMode() && !isFilesystemMode())
            return true;

        ClearCasePlugin.logTrace("RSCMService.shutDown start ", null);
        shuttingDown = true;

        // Outside a workspace close, every update listener gets a map with no selection and
        // justProjects set, before the CM event listeners are dropped.
        if (workspaceClose == false) {
            SelectionMapToCMUnits temp = new SelectionMapToCMUnits();
            temp.setSelection(null);
            for (int i = 0; i < getListOfUpdateUIListeners().size(); i++) {
                Object obj = getListOfUpdateUIListeners().elementAt(i);
                if (obj instanceof IUpdateUIListener) {
                    IUpdateUIListener listener = (IUpdateUIListener) obj;
                    listener.update(temp, true);
                }
            }

        }

        unregisterAllCMEventsListener();

        int i = 0;
        int maxWaitSeconds = 30;

        // Polls the thread group once a second. The counter breaks after the 32nd sleep, when i
        // reaches 31, so the wait lasts about 32 seconds, or ends at once on interrupt.
        while (subThreads.activeCount() > 0) {
            try {
                Thread.sleep(1000);
                if (i++ > maxWaitSeconds)
                    break;
            } catch (InterruptedException ie) {
                break;
            }
        }

        if (subThreads.activeCount() > 0) {
            ClearCasePlugin.logWarning(
                    "Exiting with dependent threads still running after "
                            + maxWaitSeconds
                            + "seconds",
                    null);
            ret = false;
            // produceRunning is reset in both outcomes, so a later produceOnDemandStartThread can
            // start a thread. cleanUp, which releases the provider, runs only when all threads
            // have ended.
            produceRunning = false;
        } else {
            ClearCasePlugin.logTrace(
                    "Service threads shutdown within "
                            + i
                            + "seconds",
                    null);

            cleanUp();
            produceRunning = false;
        }

        ClearCasePlugin.logTrace("RSCMService.shutDown end", null);

        return ret;
    }


    public void onShellClosing() {

        // Set before the mode check, so providerCheck and the refresh listener stop reacting even
        // if neither mode is active.
        workspaceShuttingDown = true;

        if (!isClearCaseMode() && !isFilesystemMode())
            return;

        ClearCasePlugin.logTrace("RSCMService.onShellClosing start ", null);

        // A workspace close, so listeners are not sent the empty selection.
        shutDown(true);

        ClearCasePlugin.logTrace("RSCMService.onShellClosing end", null);

    }

    /*
     * Connects all workspace projects when ClearCase mode starts.
     */
    public void onShellOpening(IProgressMonitor monitor) {

        if (!isClearCaseMode())
            return;

        ClearCasePlugin.logTrace("RSCMService.onShellOpening start ", null);

        // Walks the models of every open project in the cache. Each root project is connected, and
        // the monitor advances 50 units per project.
        UnitStatusCache cache = getAllWorkSpaceResources();

        Enumeration e = cache.elements();

        while (e.hasMoreElements()) {

            UnitStatusCache.CMModel model
                    = (UnitStatusCache.CMModel) e.nextElement();

            if (monitor != null) {
                monitor.subTask(
                        ResourceClass.GetResourceString(
                                "OnShellOpeningProgress.Connecting_Project",
                                new String[]{model.getRootUnit().getProject().getName()}));

                monitor.worked(50);

            }

            connectProject(model.getRootUnit());

            model.get(model.getRootUnit().getLocation().toOSString());

        }//end while

        ClearCasePlugin.logTrace("RSCMService.onShellOpening end ", null);

    }//end onShellOpening


    public void onWorkspaceSave() {
        if (!isClearCaseMode())
            return;

        // nothing to do unless a project is controlled by ClearCase
        boolean hasClearCaseProject = false;
        // Nothing happens unless some open project is mapped to this provider.
        Enumeration allWorkSpaceProjects = getAllWorkSpaceProjects();
        while (allWorkSpaceProjects.hasMoreElements()) {
            IProject proj = (IProject) allWorkSpaceProjects.nextElement();
            if (RepositoryProvider.getProvider(
                    proj,
                    ProviderBasePlugin.getTypeId())
                    != null) {
                hasClearCaseProject = true;
            }
        }
        if (hasClearCaseProject == false) {
            return;
        }

        ClearCasePlugin.logTrace("RSCMService.onWorkspaceSave start ", null);
        Integer closeAction
                = (Integer) RSCMService.getInstance().getPreference(
                "com.bravoria.resourcemanagement.cmui.WhenWorkspaceIsClosed",
                4);

        // A close action of 2 means no check-in offer; any other value is passed to onDemand.
        if (closeAction == null
                || closeAction.intValue()
                == 2) {
            ClearCasePlugin.logTrace("RSCMService.onWorkspaceSave end", null);
            return;

        }
        UnitStatusCache cache = getAllWorkSpaceResources();

        Vector listOfUnitsToCheckIn = new Vector();

        // With produce-on-demand, the checked-out paths come from a search over the project
        // folders. Otherwise they come from the checked-out status cached on each unit.
        if (produceOnDemandEnabled()) {

            Vector models = cache.getModelsBasedOnViewProperty(VIEW_TYPE);
            Vector modelPathnames = new Vector();
            UnitStatusCache.CMModel model = null;
            HashMap sharedVobOIDs = new HashMap();
            Vector projectFolders = new Vector();
            Vector projectViews = new Vector();
            boolean shareSearch = false;

            String mvfsDrive = ClearCaseConnection.getDynamicViewsRoot();
            String errString
                    = ResourceClass.GetResourceString(
                    "OnWorkspaceSave.VOBOID_Error");
            String mvfsKey = null, driveLetter = null;
            String path = null, newPath = null;
            HashMap mvfsMap = null;
            Set mvfsKeySet = null;

            for (int i = 0; i < models.size(); i++) {
                model = (UnitStatusCache.CMModel) models.elementAt(i);

                // use project folder
                CMUnit unit = new CMUnit(model.getRootUnit());
                String projectFolder
                        = unit.getResource().getLocation().makeAbsolute().toOSString();

                // projectFolders and projectViews are filled at the same index for each model.
                projectFolders.add(i, projectFolder);

                Object viewTag = unit.getProperty(VIEW_TAG);
                if (viewTag == null) {
                    viewTag = "Unknown";
                }

                projectViews.add(i, viewTag);
            } //end forloop

            // search only once per view/VOB pair when sharing is enabled
            if (shareSearch) {
                Vector vobOIDs
                        = ClearCaseConnection.calGetVobOIDs(projectFolders);

                if (vobOIDs.size() != projectFolders.size()) {
                    shareSearch = false;
                } else {
                    for (int i = 0; i < projectFolders.size(); i++) {
                        String vobOID = (String) vobOIDs.elementAt(i);
                        String viewTag = (String) projectViews.elementAt(i);

                        String key
                                = viewTag + "+" + vobOID;
                        if (vobOID.indexOf(errString) == -1) {
                            if (sharedVobOIDs.containsKey(key) == false) {
                                String projectFolder
                                        = (String) projectFolders.elementAt(i);
                                sharedVobOIDs.put(key, projectFolder);
                                modelPathnames.addElement(projectFolder);
                            }
                        }
                    }
                }
            }
            if (shareSearch == false) {
                // not using sharing mode so check all projects.
                modelPathnames = projectFolders;
            }

            Vector pathsToCheckIn
                    = ClearCaseConnection.calFindCheckouts(
                    modelPathnames,
                    shareSearch);

            for (int i = 0; i < pathsToCheckIn.size(); i++) {

                path = (String) pathsToCheckIn.elementAt(i);
                IResource resource
                        = CMTypeConverter.getResourceFromPath(path);

                boolean found = false;

                // A path that maps to an existing resource is used directly. Otherwise, a path
                // under the dynamic-views root is retried with each mapped prefix replaced by its
                // drive letter. For example, key M:\tagA mapped to Z: turns M:\tagA\vob\a.c into
                // Z:\vob\a.c.
                if (resource != null && resource.exists()) {
                    CMUnit unit = new CMUnit(resource);
                    listOfUnitsToCheckIn.addElement(unit);
                    found = true;
                } else if (mvfsDrive != null
                        && path != null
                        && path.length() > 1
                        && path.startsWith(mvfsDrive)) {

                    // map dynamic view paths to their drive letters
                    if (mvfsMap == null) {
                        // The drive map is fetched once, for the first path that needs it.
                        mvfsMap = ClearCaseConnection.getDynamicDriveMap();
                        mvfsKeySet = mvfsMap.keySet();
                    }

                    Iterator mvfsKeyIterator = mvfsKeySet.iterator();
                    while (mvfsKeyIterator.hasNext()) {
                        mvfsKey = (String) mvfsKeyIterator.next();
                        if (path.startsWith(mvfsKey + "\\")) {
                            driveLetter = (String) mvfsMap.get(mvfsKey);
                            newPath
                                    = driveLetter + path.substring(mvfsKey.length());
                            resource
                                    = CMTypeConverter.getResourceFromPath(newPath);

                            if (resource != null && resource.exists()) {
                                CMUnit unit = new CMUnit(resource);
                                listOfUnitsToCheckIn.addElement(unit);
                                found = true;
                                break;
                            }
                        } //end if path.startsWith
                    } //end while
                } //end else if

                if (found == false) {
                    ClearCasePlugin.logTraceOptional(
                            "RSCMService.onWorkspaceSave: findCheckouts path "
                                    + path
                                    + " - resource doesn't exist",
                            2,
                            false,
                            null);
                } //end if found == false
            } // end forloop
        } // end if produceOnDemandEnabled
        else {
            Vector units = cache.getAllUnits();
            CMUnit unit = null;
            for (int i = 0; i < units.size(); i++) {
                unit = (CMUnit) units.elementAt(i);

                // Without produce-on-demand, the cached checked-out status decides. Units whose
                // resource is gone are only logged.
                if (unit.isCheckedOut(false)) {
                    // need to remove not exist units
                    if (unit.getResource().exists())
                        listOfUnitsToCheckIn.addElement(unit);
                    else {
                        String path = unit.getFullyQualifiedName();
                        ClearCasePlugin.logTrace(
                                "RSCMService.onWorkspaceSave: path "
                                        + path
                                        + " - resource doesn't exist",
                                null);
                    }
                }
            } //end forloop

        } // end else not produceOnDemand

        // closeAction is not null here, because the null case returned above.
        onDemand(
                listOfUnitsToCheckIn,
                "com.bravoria.resourcemanagement.cmui.WhenWorkspaceIsClosed",
                closeAction.intValue());

        ClearCasePlugin.logTrace("RSCMService.onWorkspaceSave end", null);

    }//end method onWorkspaceSave


    /**
     * @param page
     */

    public void pageActivated(IWorkbenchPage page) {
        // findView returns null for views that are not open on the page, and registerViewPart
        // ignores null.
        IViewPart navigator = page.findView("org.eclipse.ui.views.ResourceNavigator");
        IViewPart packageExplorer = page.findView("org.eclipse.jdt.ui.PackageExplorer");

        registerViewPart(navigator);
        registerViewPart(packageExplorer);

    }


    /**
     * @param page
     */
    public void pageClosed(IWorkbenchPage page) {
        IViewPart navigator = page.findView("org.eclipse.ui.views.ResourceNavigator");
        IViewPart packageExplorer = page.findView("org.eclipse.jdt.ui.PackageExplorer");

        unregisterViewPart(navigator);

        unregisterViewPart(packageExplorer);

    }


    /**
     * @param page
     */
    public void pageOpened(IWorkbenchPage page) {

        registerPage(page);

    }


    /**
     * @param part
     */

    public void partActivated(IWorkbenchPart part) {

        if (part instanceof IEditorPart) {

            editorActivated((IEditorPart) part);
        }
    }


    public void partBroughtToTop(IWorkbenchPart part) { }


    /**
     * @param part
     */
    public void partClosed(IWorkbenchPart part) {
        if (part instanceof IViewPart) {
            unregisterViewPart((IViewPart) part);

        }
    }


    public void partDeactivated(IWorkbenchPart part) { }


    /**
     * @param part
     */
    public void partOpened(IWorkbenchPart part) {
        if (part instanceof IViewPart) {
            registerViewPart((IViewPart) part);

        }
    }

	/**
	 * Returns false in filesystem mode, during shutdown, when no unit has a status property, or
	 * when the query fails. After a successful query the queried units are redrawn. caller is not
	 * read.
	 */
	private boolean queryStatusVector(Vector units, String caller) {
		Vector filteredUnits = new Vector();
		if ((isClearCaseMode() == false) || isShuttingDown()) {
			return false;
		}

		for (int i = 0; i < units.size(); i++) {
			CMUnit unit = (CMUnit)units.elementAt(i);
			IResource resource = unit.getResource();
			Integer status = null;
			// Units whose resource is missing or whose project is closed are dropped without a
			// trace.
			if (resource != null
				  && resource.exists()
				  && resource.getProject().isOpen()) {
				String key = CCVisibleFolder.getKey(resource);
				try {
					status = (Integer) resource.getSessionProperty(CM_STATUS);
					if (status != null) {
						// Only units that already carry a status are queried, and their key leaves
						// reprocessHash.
						filteredUnits.add(unit);
						if (reprocessHash.containsKey(key))
							reprocessHash.remove(key);
					} 
				} catch (CoreException e) {
					status = null;
				}
				// The requeue goes through produceOnDemand. When it is called from the drain
				// thread, the unit simply joins the next pass.
				if (status == null) {
					if (reprocessHash.containsKey(key)) 
						reprocessHash.remove(key);
					else {
						// Unit we are querying currently has an invalid
						// status, and no entry in the reprocessHash,
						// so add it to produceOnDemand() to be reprocessed
						// later. Insure that the same unit is
						// not on demanded twice.
						produceOnDemand(unit, PRODUCE_UNITS, 
							            "Reprocess invalid unit");
						reprocessHash.put(key, new Integer(1));
						trace(2, "queryStatusVector", "Reprocess unit later because currently invalid: " + key);
					}
				}
			}
		}
		trace(2, "queryStatusVector", "Prefilter for non-existent/invalid units " + 
				"(" + units.size() + ")" + " => " + 
				"(" + filteredUnits.size() + ")");
		if (filteredUnits.size() == 0) {
			return false;
		}

		UnitStatusCache cache = new UnitStatusCache();
		cache.addUnits(filteredUnits);
		if (getCmOperations().queryStatus(cache) == false) {
			return false;
		}

		if (isShuttingDown()) {
			return false;
		}

		// Redraws exactly the units that were queried.
		updateUI(filteredUnits, false);
		return true;
	}

	/**
	 * Type 1 returns a Boolean whenever the preference store exists. This switch decides whether
	 * produce or produceOnDemand does any work, since each returns at once in the other setting.
	 */
	private boolean produceOnDemandEnabled() {
		Boolean result = (Boolean)RSCMService.getInstance().getPreference(
			"com.bravoria.resourcemanagement.cmui.ProduceOnDemand",
			1);
		return result.booleanValue();
	}

	/**
	 * Level 0 always goes to the trace log; higher levels go only to the optional trace at that
	 * level.
	 */
	private void trace(int level, String methodName, String message) {
		String outMsg = "RSCMService." + methodName + ":" + message;
		if (level == 0) {
			ClearCasePlugin.logTrace(outMsg, null);
		} else {
			ClearCasePlugin.logTraceOptional(outMsg, level, false, null);
		}
	}

	/**
	 * produce same as produceImmediate, but spawns thread and returns immediately
	 */
	public void produce(Vector units, boolean updateProjects, String comment) {
		if (produceOnDemandEnabled()) {
			trace(0, "produce", "(DISABLED)" + comment);
			return;
		}
		// Each call starts its own thread in subThreads; unlike produceOnDemand, nothing is queued
		// or merged.
		final Vector cmUnits = units;
		final boolean updateProjectFlag = updateProjects;
		final String finalComment = comment;
		Runnable refreshRunnable = new Runnable() {
			public void run() {
				ClearCasePlugin.logTrace("RSCMService.produce THREAD-START(MIN) "
					     + "refreshStatus/updateUI [" + cmUnits.size() + "]," + updateProjectFlag + "," + finalComment, null);
				produceImmediate(cmUnits, updateProjectFlag, finalComment);
				ClearCasePlugin.logTrace("RSCMService.produce THREAD-END " + finalComment, null);
			}
		}; //end runnable
		Thread thread = new Thread(
							  subThreads,
							  refreshRunnable,
							  "RSCMService.produce");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.setDaemon(true);
		thread.start();
	}

	private void produceImmediate(Vector cmUnits, boolean updateProjects, String comment) {
		try {
			// Runs on the calling thread: produce calls it from a new thread, and
			// refreshUnknownStatus from whichever thread calls that method.
			UnitStatusCache cache = new UnitStatusCache();
			cache.addUnits(cmUnits);

			// remove units whose resource does not exist or
			// whose status is invalid
			CMUnitUtil.hasUnitsLike(
				   cache,
				   new IFilter() {
					  public boolean filter(Object o) {
						 return
								(CMUnitUtil.Filters.ResourceDoesNotExist.filter(o)
								 ||
								 CMUnitUtil.Filters.InValidStatus.filter(o));
					  }
				   },
				   CMUnitUtil.FilterType.ALL,
				   true,
				   true);

			if (cache.isEmpty())
				return;

			ClearCasePlugin.logTrace
				("RSCMService.produce: CC queryStatus ["
				 + cache.sizeUnits() + "] start", null);

			// project open, view update or more than 14 units:
			// query recursively, otherwise query the units directly
			if (comment.equals("onShellOpening") ||
				comment.equals("onProjectOpenOrClose") ||
				comment.indexOf("clearviewupdate") != -1 ||
				(cache.sizeUnits() > 14)) {
				// Example: 15 units use the recursive query and 14 the direct one, unless the
				// comment names one of the cases above.
				getCmOperations().queryRecursiveStatus(cache);
			} else {
				getCmOperations().queryStatus(cache);
			}

			if (isShuttingDown())
				return;
				
			ClearCasePlugin.logTrace
				("RSCMService.produce: CC queryStatus end, updateUI start", null);

			// Views are updated with a map built from the queried cache. updateProjects becomes
			// justProjects, which makes update() refresh whole projects.
			updateUI(new SelectionMapToCMUnits
				(cache.getAllUnitsAsStructuredSelection(),
				 cache.getAllUnitsAsStructuredSelection(),
				 cache),
				updateProjects);

			ClearCasePlugin.logTrace
				 ("RSCMService.produce: updateUI end ", null);

		} catch (Throwable e) {
			// Any Throwable is logged, so the produce thread ends quietly.
			ClearCasePlugin.logError("RSCMService::produce:Error occured", e);
		}
	} //end produceImmediate

    public void produceOnDemand (CMUnit unit, String updateMode, String comment) {
       Vector units = new Vector();
        units.add(unit);
        produceOnDemand(units, updateMode, comment);
    }

	public void produceOnDemand(Vector units, String updateMode, String comment) {
		if (produceOnDemandEnabled() == false) {
			trace(0, "produceOnDemand", "(DISABLED)" + comment);
			return;
		}

		// Queuing and the start decision share one lock. A unit added here is therefore either
		// taken by a running drain pass or causes a new thread to start.
		synchronized (produceLock) {
			int produceCount = 0;
			if (updateMode == PRODUCE_UNITS) {
				produceUnitsList.addAll(units);
				produceCount = produceUnitsList.size();
			} else if (updateMode == PRODUCE_DIR) {
				produceDirList.addAll(units);
				produceCount = produceDirList.size();
			} else if (updateMode == PRODUCE_TREE) {
				produceTreeList.addAll(units);
				produceCount = produceTreeList.size();
			}
			trace(1, "produceOnDemand",
				    updateMode + ":Add " + units.size() +
				    " to queue, now " + produceCount +
				    " comment: " + comment);
			produceOnDemandStartThread();
		}
	}

	public void produceOnDemandStartThread() {
		if (produceOnDemandEnabled() == false) {
			trace(0, "produceOnDemandStartThread", "(DISABLED)");
			return;
		}
		Runnable refreshRunnable = new Runnable() {
			public void run() {
				// Drain the produce queues under produceLock until they are empty.
				while (produceRunning) {
					Vector unitsVector = new Vector();
					Vector dirVector   = new Vector();
					Vector treeVector  = new Vector();

					// On shutdown the flag is reset so a later start is possible; queued units
					// stay in the queues.
					if (isShuttingDown()) {
						produceRunning = false; // reset boolean flag for next use
						return;
					}

					// Taking the units and testing for empty happen in one locked step. Clearing
					// produceRunning while still under the lock ends this thread.
					synchronized (produceLock) {
						unitsVector.addAll(produceUnitsList);
						produceUnitsList.clear();
						dirVector.addAll(produceDirList);
						produceDirList.clear();
						treeVector.addAll(produceTreeList);
						produceTreeList.clear();

						if (unitsVector.size() == 0 &&
							dirVector.size() == 0 &&
							treeVector.size() == 0) {
							produceRunning = false;
							trace(0, "produceOnDemand", "Processing complete, exiting");
							return;
						}
					}

					// Units first, then folders, then trees; each stage checks for shutdown before
					// the next one.
					if (unitsVector.size() > 0) {
						trace(0, "produceOnDemand", "Processing " + unitsVector.size() + " units");
						queryStatusVector(unitsVector, "produceOnDemand-Units");

						if (isShuttingDown()) {
							return;
						}
					}

					if (dirVector.size() > 0) {
						// query dirs and all files inside
						Vector dirUnits = new Vector();
						for (int i=0; i<dirVector.size(); i++) {
							CMUnit dirUnit = (CMUnit)dirVector.elementAt(i);
							
							Vector members = dirUnit.getMembers();

							// A project unit is added to its own member list, so its status is
							// queried together with its children.
							if (dirUnit.getResource() instanceof IProject &&
								members.contains(dirUnit.getResource())==false) {
								members.add(dirUnit);
							}

							// set visible
							CCVisibleFolder.setStale(dirUnit.getResource(), false);
							// get status
							int dirStatus = dirUnit.getCMStatus();
							// 16: not controlled
							if (dirStatus == 16) {
								// set not controlled for self and children
								for (int j=0; j<members.size(); j++) {
									CMUnit member = (CMUnit)members.elementAt(j);
									member.setStatus(16);
								}
								// The not-controlled members are redrawn at once. Folders with any
								// other status have their members queued for one combined query.
								updateUI(members, false);
							} else {
								dirUnits.addAll(members);
							}
						}

						queryStatusVector(dirUnits, "produceOnDemand-Dirs");

						if (isShuttingDown()) {
							return;
						}
					}

					if (treeVector.size() > 0) {
						trace(0, "produceOnDemand", "Processing " + treeVector.size() + " trees");
						for (int i=0; i<treeVector.size(); i++) {
							CMUnit unit = (CMUnit)treeVector.elementAt(i);
							// Trees are walked here on the drain thread, so a large tree delays
							// the next pass.
							produceTree(unit, unit.getProject(), false, false);
						}
					}
				}
			} //end run
		}; //end class

		// A thread starts only in ClearCase mode and only when none is running. produceRunning is
		// set before start, so a second caller does not start another.
		synchronized (produceLock) {
			if (produceRunning == false && isClearCaseMode()) {
				Thread thread = new Thread (subThreads,
												refreshRunnable,
												"RSCMService.produce");
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.setDaemon(true);
				produceRunning = true;
				trace(0, "produceOnDemand", "Start produce thread");
				thread.start();
			}
		}
	}

	/**
	 * Depth-first walk over the folders below dirUnit, which must be a container. In each folder,
	 * members are marked 16 when the folder is 16, queried when the folder is visible, and marked
	 * 4 otherwise. Child folders are then walked whatever the parent's status. forceStatus and
	 * forceDisplay are only passed down.
	 */
	private void produceTree (CMUnit dirUnit, IProject project, boolean forceStatus, boolean forceDisplay) {

		Vector unitsToQuery = new Vector();
		Vector childDirList = new Vector();

		// process this unit now!
		IContainer dirResource = (IContainer)dirUnit.getResource();
		boolean dirVisible = CCVisibleFolder.isFolderVisible (project, dirResource);
		int dirStatus = dirUnit.getCMStatus();

		// 4: unknown status
		if (dirStatus == 4) {
			// An unknown folder status is replaced by the stored session property before deciding.
			dirStatus = getCMStatus(dirResource, CMSTATUS_PRODUCE_TREE);
		}
		trace(1, "produceTree", "Project" + project.getName() + 
			  "Directory: " + CCVisibleFolder.getKey(dirResource));

		Vector members = dirUnit.getMembers();

		// The folder is marked not stale before its members are handled.
		CCVisibleFolder.setStale(dirUnit.getResource(), false);
		for (int i=0; i<members.size(); i++) {
			CMUnit member = (CMUnit)members.elementAt(i);
			// not controlled folder: members are not controlled;
			// visible folder: query members; otherwise mark unknown
			if (dirStatus == 16) {
				member.setStatus(16);
			} else if (dirVisible) {
				unitsToQuery.add(member);
			} else {
				member.setStatus(4);
			}
			if (member.getResource().getType() == IResource.FOLDER) {
				childDirList.add(member);
			}
		}
		queryStatusVector(unitsToQuery, "produceTrees");

		if (isShuttingDown()) {
			return;
		}
		// NOTE: cyclic loops are not checked for here.

		for (int i=0; i<childDirList.size(); i++) {
			produceTree((CMUnit)childDirList.elementAt(i), project, forceStatus,
						    forceDisplay);
			if (isShuttingDown()) {
				return;
			}
		}
	}

    /**
     * force is not read; the resource is registered as visible under the comment tag.
     */
    public void registerVisibleDirectory(IProject project, IResource resource, boolean force, String comment) {
		CCVisibleFolder.registerVisibleFile(project, resource, comment);
    }

	/**
	 * Re-initializes open, non-dirty editors of the given file
	 * with their current editor input.
	 */

	public void refreshEditorState(IFile fileTobeUpdated) {
		ClearCasePlugin.logTrace("RSCMService.refreshEditorState ", null);

		// Only registered windows and their active pages are searched. getEditor(true) restores
		// editors not yet created, so they can be compared too.
		for (int i = 0; i < getWindows().size(); i++) {

			IWorkbenchWindow window = (IWorkbenchWindow) getWindows().elementAt(i);

			IWorkbenchPage activePage = window.getActivePage();

			if (activePage != null) {

				IEditorReference[] editorReferences = activePage.getEditorReferences();

				if (editorReferences != null && editorReferences.length != 0) {
					for (int y = 0; y < editorReferences.length; y++) {

						IEditorPart editorPart = editorReferences[y].getEditor(true);
						
						if (editorPart!= null)
						{
						IEditorInput editorInput = editorPart.getEditorInput();

						IEditorSite editorSite = editorPart.getEditorSite();

						if (editorInput instanceof IFileEditorInput) {
							IFileEditorInput fileEditorInput = (IFileEditorInput) editorInput;

							IFile file = fileEditorInput.getFile();

							if (file.equals(fileTobeUpdated)) 
							{
								// Dirty editors keep their unsaved text. Clean ones are
								// initialized again with their own site and input, so they pick up
								// the file's new state.
								if (editorReferences[y].isDirty() == false) 
								{
									try {

										editorPart.init(editorSite, editorInput);

									} catch (PartInitException e) {

										ClearCasePlugin.logError(
												e.getMessage(),
												e);
									}
								}
							} // end file.equals
						} // end editorfileinput
					}
						} // end for
				} //end ifeditorparts

			} // end activepage

		} // end windows

	} // end refreshEditorState

    public void refreshUnknownStatus(Vector units) {
		ClearCasePlugin.logTrace("RSCMService.refreshUnknownState(units[" +
				units.size() + "])", null);

		UnitStatusCache cache = new UnitStatusCache();
        cache.addUnits(units);

		// Keeps only units of unknown status and queries them on the calling thread through
		// produceImmediate. More than 14 units use the recursive query. Unlike produce, this runs
		// whatever the produce-on-demand setting.
		CMUnitUtil.hasUnitsLike(
			cache,
			CMUnitUtil.Filters.NotUnknownStatus,
			CMUnitUtil.FilterType.ALL,
			true,
			true);

		if (cache.isEmpty() == false) {
			produceImmediate(cache.getAllUnits(), false, "refreshUnknownStatus");
		}
	}



    public void registerCMEventsListener(
            ICMEventsListener listener,
            int eventMask)
            throws Exception {

        CMEventsListenerData newData
                = new CMEventsListenerData(listener, eventMask);

        // If an equal entry is already in the list, the call throws after a trace, so each
        // listener is added once.
        int index = getListOfCMEventListeners().indexOf(newData);

        if (index != -1) {
            String err
                    = "RSCMService::registerCMEventsListener: CM event listener "
                    + listener.getClass().getName()
                    + " already registered";

            ClearCasePlugin.logTrace(err, null);

            throw new Exception(err);
        } //end if

        getListOfCMEventListeners().addElement(newData);
    }

    //end register events listener method


    public void registerPage(IWorkbenchPage page) {

        // The part listener lets partOpened and partClosed keep the view list current, and lets
        // partActivated follow file editors.
        page.addSelectionListener(this);
        page.addPartListener(this);

        IViewPart navigator = page.findView("org.eclipse.ui.views.ResourceNavigator");

        IViewPart packageExplorer = page.findView("org.eclipse.jdt.ui.PackageExplorer");

        registerViewPart(navigator);

        registerViewPart(packageExplorer);

    }/// end register page



    /**
     * Registers shellistener in each window.
     */
    protected void registerShellListener(IWorkbenchWindow workbenchWindow) {
        final IWorkbenchWindow window = workbenchWindow;

        // Closing any registered window's shell runs onShellClosing, which shuts the service down
        // as a workspace close.
        ShellAdapter shellListener = new ShellAdapter() {

            public void shellClosed(ShellEvent e) {             onShellClosing();          }
        };

        window.getShell().addShellListener(shellListener);
        window.getShell().addShellListener(new WindowShellListener(this, window));

    } //end registerShellListern



    /**
     *
     * Registers The updateUI Listener.
     */
    public void registerUpdateUIListener(IUpdateUIListener listener) {

        // A listener already in the list is not added again, so it gets each update once.
        if (!getListOfUpdateUIListeners().contains(listener))
            getListOfUpdateUIListeners().addElement(listener);
    }


    /**
     * @param part
     */
    protected void registerViewPart(IViewPart part) {
        if (part == null)
            return;

        if (getListOfViewParts().contains(part))
            return;

        try {
            if (part != null)
                getListOfViewParts().addElement(part);

        } catch (NullPointerException exception) {
        }// ignored

    }//end registerViewPart


    protected void registerWindow(IWorkbenchWindow window) {

        // Each window is registered once, together with its shell listeners, its page listener and
        // its current pages. Pages opened later arrive through pageOpened.
        if (windows.contains(window)) {
            return;
        }

        windows.addElement(window);

        registerShellListener(window);
        window.addPageListener(this);

        IWorkbenchPage[] pages = window.getPages();

        if (pages != null) {

            if (pages.length != 0) {
                for (int j = 0; j < pages.length; j++) {
                    registerPage(pages[j]);
                } //end for
            } //end if
        } //end if

    } //end registerWindow method


    /**
     * This method maintains a collection of references of all workbench objects
     */
    protected void registerWorkbenchListeners() {

        // Runs on the UI thread, posted from initialize; only windows open at that moment are
        // registered here.
        IWorkbenchWindow[] windows
                = ClearCasePlugin.getWorkbenchWindows();

        if (windows != null) {
            if (windows.length != 0) {
                for (int i = 0; i < windows.length; i++) {
                    registerWindow(windows[i]);
                } // end for
            } // end if
        } // end if

    } //end registerWorkbenchListeners method


    /*
     * Handles workspace change events: queues added resources for status
     * refresh and on-demand add, disconnects closed or deleted projects and
     * checks the provider of projects after a build.
     */

    public void resourceChanged(IResourceChangeEvent event) {

        IResource resource = event.getResource();

        // The event carries a resource only for the project events, so for POST_CHANGE and
        // POST_BUILD the trace shows null.
        String resName = (resource != null) ?
                         resource.getLocation().toOSString() : "null";

        // The list holds only this event's additions; visit and onResourceAdded fill it during the
        // walk below.
        getListOfResourcesToBeAddedToSourceControl().clear();

        switch (event.getType()) {

            case IResourceChangeEvent.POST_CHANGE:
                ClearCasePlugin.logTrace(
                        "RSCMService.resourceChanged event POST_CHANGE " +
                        resName, null);

                try {

                    // mark added resources while not in ClearCase mode
                    markAdds = !isClearCaseMode();
                    // visit returns true, so the whole delta tree is walked.
                    event.getDelta().accept(this);
                    markAdds = false;

                } catch (CoreException e) {
                    ClearCasePlugin.logError(e.getMessage(), e);

                } // end catch

                if (isClearCaseMode() && !isShuttingDown()) {
                    Vector unitsForRefresh;
                    Vector unitsForOnDemandAdd;

                    // Four job slots are used in turn, one per POST_CHANGE in ClearCase mode,
                    // whether or not anything was queued. A slot's job is created on first use and
                    // reused after that.
                    if (handlerJobs[handlerJobSlot] == null) {
                        handlerJobs[handlerJobSlot] = new ResourceChangedHandlerJob(handlerJobSlot, "");
                    }
                    int listSize = getListOfResourcesToBeAddedToSourceControl().size();

                    // With produce-on-demand on and more than 50 queued units, only a status
                    // refresh is scheduled and the list is replaced, so this event makes no add
                    // offer. Example: 51 added files are refreshed but not offered.
                    if (produceOnDemandEnabled() && (listSize > handleOnDemandThreshold)) {
                        trace(1, "resourceChanged", "handleOnDemandAdd resourceList size (" + listSize +
                            ") exceeds threshold (" + handleOnDemandThreshold + ") - ignoring");
                        // only refresh the status, no on-demand add

                        unitsForRefresh = (Vector)getListOfResourcesToBeAddedToSourceControl().clone();
                        if (handlerJobs[handlerJobSlot] != null) {
                            handlerJobs[handlerJobSlot].addUnknownStatusUnits(unitsForRefresh);
                            // Scheduling a job that is still running makes it run again after it
                            // finishes, so batches added now are handled by that next run.
                            handlerJobs[handlerJobSlot].schedule();
                        }

                        setListOfResourcesToBeAddedToSourceControl(new Vector());
                    } else if (listSize > 0) {
                        // Separate copies go to the refresh and add batches, because the job
                        // merges them into different lists.
                        unitsForRefresh = (Vector)getListOfResourcesToBeAddedToSourceControl().clone();
                        unitsForOnDemandAdd = (Vector)getListOfResourcesToBeAddedToSourceControl().clone();
                        if (handlerJobs[handlerJobSlot] != null)
                        {
	                        handlerJobs[handlerJobSlot].addUnknownStatusUnits(unitsForRefresh);
	                        handlerJobs[handlerJobSlot].addOnDemandAddUnits(unitsForOnDemandAdd);
	                        handlerJobs[handlerJobSlot].schedule();
                        }
                    }
                    handlerJobSlot++;
                    if (handlerJobSlot > (handlerJobs.length-1)) {
                        handlerJobSlot = 0;
                    }
                }

                break;

            case IResourceChangeEvent.PRE_DELETE:
            case IResourceChangeEvent.PRE_CLOSE:

                if (resource instanceof IProject) {

                    ClearCasePlugin.logTrace(
                            "RSCMService.resourceChanged event PRE_DELETE/CLOSE project " +
                            resName, null);

                    // The project is disconnected and its settings dropped before it is closed or
                    // deleted, while its resources can still be read.
                    IProject project = (IProject) resource;

                    disconnectProject(project);

                    getListOfProjectSettings().remove(project);

                } // end if IResource project

                break;

            case IResourceChangeEvent.POST_BUILD:

                // check the repository provider of every affected project
                IResourceDelta delta = event.getDelta();
                // Each existing project touched by the build goes through providerCheck, which can
                // map it at this point.
                IResourceDelta[] deltas = delta.getAffectedChildren();

                for (int i = 0; i < deltas.length; i++) {

                    IResource deltaResource = deltas[i].getResource();

                    if (deltaResource instanceof IProject) {
                        IProject project = (IProject) deltaResource;
                        if(project.exists())
                            providerCheck(project);

                    }

                }
                break;


        } // end switch

    } // end method resourceChanged


    public void selectionChanged(IWorkbenchPart part, ISelection selection) {

    } // end selection change method


    public void setClearCaseMode(String clearCaseVersion) {

        mode = 1;
        setClearCaseVersion(clearCaseVersion);

    } // end setClearcaseMode


    protected void setClearCaseVersion(String newVersion) {

        clearCaseVersion = newVersion;
    } // end setClearCaseVersion


    protected void setCmOperations(CMOperations newCmOperations) {

        cmOperations = newCmOperations;

    } // end method setCmOperations


    /**
     * This is the implementation of the add to source interface.
     */
    public IStatus addResourceToSourceControl(
            String fileName,
            boolean keepCheckedOut,
            boolean silent) {

        // The path is turned into a workspace resource first; the next overload wraps it in a
        // one-element list.
        IResource res = CMTypeConverter.getResourceFromPath(fileName);
        return addResourceToSourceControl(res, keepCheckedOut, silent);

    }

    public IStatus addResourceToSourceControl(
            IResource res,
            boolean keepCheckedOut,
            boolean silent) {

        Vector resources = new Vector();
        resources.add(res);

        return addResourceToSourceControl(resources, keepCheckedOut, silent);

    }

    public IStatus addResourceToSourceControl(
            Vector resources,
            boolean keepCheckedOut,
            boolean silent) {

        IStatus ret;

        ClearCasePlugin.logTraceOptional(
                "=======ACTION started: addResourceToSourceControl in RSCMService" +
                (silent == true ? "silent" : "interactive"),
                2,
                false,
                null);

        // Interactive mode runs the registered add command on a cache of the resources; the
        // returned status only says whether that command was found, with an empty message. Silent
        // mode hands the list to CMSilentlyAddToSource and returns that status.
        if (!silent) {
            // This is the Non-silent mode where the UI comes up.

            UnitStatusCache cache
                    = CMTypeConverter.getUSCacheFromVector(resources);

            String cmAddString
                    = ResourceClass.GetResourceString("IDS_ADD_TO_SRC_BTN");

            String msg = "";

            Command command = RSCMService.getInstance().getCommand(cmAddString);

            if (command != null && command instanceof AddCommand) {
                AddCommand addCommand = (AddCommand) command;

                addCommand.execute(cache);

                ret
                        = new Status(
                        IStatus.OK,
                        ClearCasePlugin.getPluginBundle().getSymbolicName(),
                        IStatus.OK,
                        msg,
                        null);
            } else {
                ret
                        = new Status(
                        IStatus.ERROR,
                        ClearCasePlugin.getPluginBundle().getSymbolicName(),
                        IStatus.ERROR,
                        msg,
                        null);
            }
        } else {
            // Silent Mode (Non-UI)

            ret = CMSilentCommandLogic.CMSilentlyAddToSource(resources, keepCheckedOut);
        }
        ClearCasePlugin.logTraceOptional(
                "=======ACTION ended: addResourceToSourceControl /n/n",
                2,
                false,
                null);

        return ret;

    } //end method


    /**
     * @param window
     */
    public void setCurrentSelection(
            IWorkbenchWindow window,
            IStructuredSelection newCurrentSelection) {

        ClearCasePlugin.logTrace("RSCMService.setCurrentSelection ", null);
        SelectionMapToCMUnits map = null;

        // A null selection or window changes nothing.
        if (newCurrentSelection != null && window != null) {

            map = (SelectionMapToCMUnits) getListOfSelections().get(window);

            // Conversion to units runs only when the window has no stored map or its selection
            // changed.
            if (map == null || !map.getStructuredSelection().equals(newCurrentSelection)) {
                UnitStatusCache cache = convertSelectionToCMUnits(newCurrentSelection);

                map
                        = new SelectionMapToCMUnits(newCurrentSelection, newCurrentSelection, cache);

                getListOfSelections().put(
                        window,
                        map);

            } // end map== null

            // do nothing & return if FS mode. obviously, no action triggers
            // need to be registered
            //
            if (!isClearCaseMode())
                return;

            // when in CC working mode

            IUpdateUIListener listener;

            // Only action delegates belonging to this window receive the new selection and the
            // stored map.
            for (int i = 0; i < getListOfUpdateUIListeners().size(); i++) {
                listener
                        = (IUpdateUIListener) getListOfUpdateUIListeners().elementAt(i);

                // These are the Action Elements in XML.
                if (listener instanceof ClearCaseActionDelegate) {
                    ClearCaseActionDelegate action
                            = (ClearCaseActionDelegate) listener;

                    if (action.getWindow() == window) {
                        action.setSelection(newCurrentSelection);

                        action.update(
                                map,
                                false);
                    }
                }
            } // end for loop

        } // end if newCurrentSelction & Window --return

    } // end method set current selection


    public void setFilesystemMode() {

        mode = 0;
        setClearCaseVersion(null);

    } // end setFileSystemMode method


    public void setListOfCMEventListeners(Vector newListOfCMEventListeners) {

        listOfCMEventListeners = newListOfCMEventListeners;
    } // end setListofICMevents

    public void setListOfCommands(Vector newListOfCommands) {

        listOfCommands = newListOfCommands;


    } // end setListofcommands


    protected void setListOfImagesForCmStatus(Hashtable newListOfImagesForCmStatus) {
        listOfImagesForCmStatus = newListOfImagesForCmStatus;

    } // end listofimagesForCmStatus


    public void setListOfProjectSettings(Hashtable newListOfProjectSettings) {

        listOfProjectSettings = newListOfProjectSettings;

    } // end method setListofprojectsettings


    public void setListOfResourcesToBeAddedToSourceControl(
            Vector listOfResourcesToBeAddedToSourceControl) {

        this.listOfResourcesToBeAddedToSourceControl
                = listOfResourcesToBeAddedToSourceControl;
    }


    public void setListOfSelections(Hashtable listOfSelections) {

        this.listOfSelections = listOfSelections;

    }


    public void setListOfUpdateUIListeners(
            Vector newListOfUpdateUIListeners) {

        listOfUpdateUIListeners = newListOfUpdateUIListeners;

    } //end method setListofUpdateUIListeners


    public void setListOfViewParts(Vector newListOfViewParts) {
        listOfViewParts = newListOfViewParts;

    }


    protected void setModelSettings(CMModelSettings newModelSettings) {

        modelSettings = newModelSettings;

    }


    public void setProductVersion(String newProductVersion) {

        productVersion = newProductVersion;

    }


    public void setProjectDescription(ClearCaseProjectDescription newProjectDescription) {
        projectDescription = newProjectDescription;

    }


    /**
     * Configure the PropertyStore with the project settings
     *
     * @param project
     */
    public boolean setProjectSettings(IProject project) {

        CMUnit unit = new CMUnit(project);


        // Each project gets its own copy of the shared model settings.
        CMModelSettings settings = (CMModelSettings) getModelSettings().clone();

        SccClearCaseImplementor implementor
                = (SccClearCaseImplementor) settings.getImplementor();

        // Query the view properties of the project location

        String viewProp = "";

        if (implementor != null) {
            IPath pPath = null;
            if (project != null) {
                pPath = project.getLocation();
            }
            if (pPath != null) {
                viewProp
                        = implementor.getViewProperties(
                        project.getLocation().toOSString());
            }
        }


        // The view properties are split on commas and spaces into tag, view type and VOB type, in
        // that order; extra tokens are ignored. Example: tagA, typeB, typeC sets VIEW_TAG to tagA,
        // VIEW_TYPE to typeB and VOB_TYPE to typeC. Without an implementor or a location, the
        // string stays empty and the view type stays null.
        StringTokenizer st = new StringTokenizer(viewProp, ", ");

        int index = 1;

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            switch (index) {
                case 1 :
                    unit.setProperty(RSCMService.VIEW_TAG, token);
                    break;
                case 2 :
                    unit.setProperty(RSCMService.VIEW_TYPE, token);
                    break;
                case 3 :
                    unit.setProperty(RSCMService.VOB_TYPE, token);
                    break;
            }// end switch

            index++;
        } // end while

        String viewType = (String) unit.getProperty(RSCMService.VIEW_TYPE);

        if (viewType == null || viewType.equals("NONE")) {

            ClearCasePlugin.logTraceOptional(
                    "setProjectSettings(RSCMService): Invalid view",
                    2,
                    false,
                    null);

            try {
                ClearCasePlugin.logTrace(
                        ResourceClass.GetResourceString(
                                "RSCMService.Error_accessing",
                                new String[]{project.getName()}),
                        null);

                // A project outside a view has its mapping removed when the provider id test
                // matches. When that completes without a TeamException, the method returns false.
                RepositoryProvider rp = RepositoryProvider.getProvider(project);
                if (rp != null) {
                    if (rp.getID() == ProviderBasePlugin.getTypeId()) {
                        RepositoryProvider.unmap(project);
                    }
                }
                return false;
            } catch (TeamException ex) {
                ClearCasePlugin.logTrace(
                        "Failed to add persistant nature: RSCMService",
                        ex);
            }
        } else {
            // A valid project starts with status 4 until it is queried.
            unit.setProperty(RSCMService.CM_STATUS, new Integer(4));
        } //end else

        settings.getProviderInfo().setProject(project.getName());
        settings.getProviderInfo().setUserName(System.getProperty("user.name"));
        settings.getProviderInfo().setLocalDir(
                project.getLocation().toOSString());

        // Settings are keyed by the project resource. resourceChanged removes them before the
        // project is closed or deleted.
        getListOfProjectSettings().put(unit.getResource(), settings);

        return true;
    } // end setProjectSettings method


    /**
     * @param newProviderMgr
     */
    protected void setProviderMgr(ProviderMgr newProviderMgr) {

        providerMgr = newProviderMgr;
    } // end protider manager


    /**
     * @param newResourceData
     */
    protected void setResourceData(ResourceClass newResourceData) {
        resourceData = newResourceData;

    }


    /**
     * @param newWindows
     */

    public void setWindows(Vector newWindows) {

        windows = newWindows;

    } // end setwindows


    private void setPathSeparator (String pSeparator){
        if (pSeparator == null){
            pathSeparator = ClearCaseConnection.getCCExtendedPathSeparator();
        }else{
            pathSeparator = pSeparator;
        }
    }

    public String getPathSeparator (){
        // Fetched from the connection on first use and cached after that.
        if (pathSeparator == null){
            setPathSeparator(pathSeparator);
        }
        return pathSeparator;
    }


    /**
     * Switches to ClearCase mode, initializes the service and connects
     * the workspace projects. Falls back to filesystem mode on failure.
     *
     * @param clearCaseVersion
     */

    public boolean startClearCaseMode(String clearCaseVersion, IProgressMonitor monitor) {

        try {

            // The mode is set first because onShellOpening and the status code act only in
            // ClearCase mode. initialize then attaches the provider, and projects are connected
            // before any status query starts.
            setClearCaseMode(clearCaseVersion);

            initialize();

            onShellOpening(monitor);

            // start the on-demand status thread
            if (produceOnDemandEnabled()) {
                // With produce-on-demand, the drain thread starts and exits at once if nothing is
                // queued. Otherwise one produce thread per open project queries its units.
                produceOnDemandStartThread();
            } else {
                Enumeration allWorkSpaceProjects = getAllWorkSpaceProjects();

                while (allWorkSpaceProjects.hasMoreElements()) {
                    IProject pjct = (IProject) allWorkSpaceProjects.nextElement();
                    if (pjct.isOpen()) {
                        produce(convertToCMUnits(pjct), true, "non-on-demand status update");
                    }
                } //end while
            }

            return true;
        } //end try

        catch (Throwable e) {

            // Any failure, including a rethrown attach error, returns the service to filesystem
            // mode and yields false.
            setFilesystemMode();

            ClearCasePlugin.logError(
                    "RSCMService::RSCMService: Exception occured in constructor",
                    e);

        }

        return false;

    }


    public void startResourceMonitor(String directory) { }

    public void stopResourceMonitor(String directory) { }


    /**
     * Removes the registration of the given CM events listener.
     */

    public void unregisterCMEventsListener(
            ICMEventsListener listener) {

        CMEventsListenerData listenerData = null;

        for (int i = 0; i < getListOfCMEventListeners().size(); i++) {
            listenerData
                    = (CMEventsListenerData) getListOfCMEventListeners().elementAt(i);

            // Removes only the first entry for the listener.
            if (listenerData.getListener().equals(listener)) {
                getListOfCMEventListeners().removeElementAt(i);
                break;

            }
        } //end for
    } //end unregisterListener method



    public void unregisterAllCMEventsListener() {
        getListOfCMEventListeners().removeAllElements();
    }


    public void unregisterAllUpdateUIListener() {

        getListOfUpdateUIListeners().removeAllElements();

    }


    public void unregisterUpdateUIListener(IUpdateUIListener listener) {

        if (getListOfUpdateUIListeners().contains(listener)) {

            getListOfUpdateUIListeners().removeElement(listener);
        }

    }// end undregister method


    /**
     * @param part
     * <p/>
     * Removes the view part from the list of registered view parts.
     */
    protected void unregisterViewPart(IViewPart part) {

        if (part != null) {

            getListOfViewParts().removeElement(part);

        } // end if

    } // end unregister viewpart


    /**
     * Used by ClearCaseActionDelegate for scheduling rule.<br><br>
     *
     * @param cmunitList a list of CMUnitList
     * @return ISScheduling Rule
     */
    public ISchedulingRule createRule(Vector cmunitList) {
        // Combines one workspace rule per unit; an empty list yields null, which means no rule.
        ISchedulingRule combinedRule = null;

        int len = cmunitList.size();

        IResourceRuleFactory ruleFactory = ResourcesPlugin.getWorkspace().getRuleFactory();

        // Following code creates a rule.
        for (int i = 0; i < len; i++) {
            CMUnit unit = (CMUnit) cmunitList.get(i);
            IResource resource = unit.getResource();
            ISchedulingRule rule = ruleFactory.createRule(resource);
            combinedRule = MultiRule.combine(rule, combinedRule);
        }//end for
        return combinedRule;
    }


    public void update(SelectionMapToCMUnits map, boolean justProjects) {

        ClearCasePlugin.logTrace(
                "RSCMService.update(map,justProjects= " +
                justProjects + ") starting", null);

        final String name = Thread.currentThread().getName();

        Vector list = map.getCache().getAllUnits();

        // The rule covers every unit, but only the WorkspaceModifyOperation path uses it.
        ISchedulingRule sRule = createRule(list);

        WorkspaceModifyOperation wmoRunnable;
        IWorkspaceRunnable iwsRunnable;


        // With justProjects, each model's root project is refreshed to full depth. Otherwise each
        // unit is refreshed from disk one by one, working on a copy of the list.
        if (justProjects) {
            Enumeration m = map.getCache().elements();
            wmoRunnable = new WMORunnable(this, sRule, m);
            // Both runnables share one enumeration, and only one of them runs, so it is read once.
            iwsRunnable = new IWSRunnable(m);
        } else {
            Vector refreshList = (Vector) list.clone();
            wmoRunnable = new WMORunnable(this, sRule, refreshList);
            iwsRunnable = new IWSRunnable(refreshList);
        }

        IWorkspace ws = ResourcesPlugin.getWorkspace();
        IProgressService service
                = PlatformUI.getWorkbench().getProgressService();
        try {

            boolean isUIThread = false;
            try {
                Display display = PlatformUI.getWorkbench().getDisplay();

                Thread dthread = display.getThread();
                Thread cthread = Thread.currentThread();

                // An SWTException from the display leaves isUIThread false.
                if (cthread == dthread)
                    isUIThread = true;

            } catch (SWTException swtEx) {
                // not on the UI thread
            }

            // Only a UI-thread update that came from updateUIFromCommand runs through the
            // workbench progress service with the rule. Every other caller runs the refresh as a
            // workspace runnable with no rule and AVOID_UPDATE, so background threads do not wait
            // on other rules.
            if (isUIThread && updateFromCommand) {
                service.run(true, true, wmoRunnable);
            } else {
                ws.run(iwsRunnable, null, IWorkspace.AVOID_UPDATE, null);
            }

        } catch (CoreException e) {
            ClearCasePlugin.logError("RSCMService::update:Error refreshing the UI", e);
        } catch (OperationCanceledException oce) {
            ClearCasePlugin.logTraceOptional("RSCMService::update: Operation cancelled by the user",
                    3,
                    false,
                    null);
        } catch (InvocationTargetException ite) {
            ClearCasePlugin.logTraceOptional("RSCMService::update: Invocation Target Exception",
                    3,
                    false,
                    ite);
        } catch (InterruptedException intex) {
            ClearCasePlugin.logTraceOptional("RSCMService::update: InterruptionException thrown!",
                    3,
                    false,
                    intex);
        }


        // Once shutdown starts, property sheets are not refreshed and no status change is
        // announced.
        if (isShuttingDown()) {
            return;
        }

        ClearCasePlugin.getCurrentDisplay().asyncExec(
                new Runnable() {
                    public void run() {
                        ClearCasePlugin.logTrace(
                                "RSCMService.update AsyncExec-START  propSheetPage.refresh",
                                null);

                        IWorkbenchWindow window;
                        IWorkbenchPage activePage;
                        PropertySheet propSheet = null;

                        // On the UI thread, each registered window's property sheet is refreshed
                        // when it shows a PropertySheetPage.
                        for (int i = 0; i < getWindows().size(); i++) {
                            window = (IWorkbenchWindow) getWindows().elementAt(i);
                            activePage = window.getActivePage();
                            if (activePage != null) {
                                propSheet
                                        = (PropertySheet) activePage.findView(
                                        IPageLayout.ID_PROP_SHEET);
                                if (propSheet != null) {
                                    IPage page = propSheet.getCurrentPage();
                                    if (page != null) {
                                        if (page
                                                instanceof PropertySheetPage) {
                                            PropertySheetPage propSheetPage
                                                    = (PropertySheetPage) page;
                                            propSheetPage.refresh();
                                        }
                                    }

                                }
                            }
                        }
                        ClearCasePlugin.logTrace(
                                "RSCMService.update AsyncExec-END  propSheetPage.refresh",
                                null);

                    }
                } //end runnable
        );

        // Runs on the caller's thread after the refresh and tells CMOperations which units
        // changed.
        getCmOperations().notifyStatusChange(list);

    } // end method Update


    public void updateStatus(UnitStatusCache models, String updateMode) {
        ClearCasePlugin.logTrace("RSCMService.updateStatus: " +
                                 updateMode, null);
        Vector units = new Vector();
        boolean updateProjects = false;
        String produceMode = PRODUCE_UNITS;

        // UPDATE_ALL queries whole projects. With produce-on-demand only each root unit is queued,
        // as a tree; otherwise every unit of each project is produced.
        if (updateMode == UPDATE_ALL) {
            // add roots only -- UI only refreshes by project
            updateProjects = true;
            Enumeration e = models.elements();

            while (e.hasMoreElements()) {
                UnitStatusCache.CMModel model
                        = (UnitStatusCache.CMModel) e.nextElement();

                if (produceOnDemandEnabled()) {
                    units.addElement(new CMUnit(model.getRootUnit()));
                    produceMode = PRODUCE_TREE;
                } else {
                    units.addAll(convertToCMUnits(model.getRootUnit()));
                }
            } // end while updateall
        } else {
            // include all nodes
            units.addAll(models.getAllUnits());
            // UPDATE_PARENTS adds each ancestor folder between a unit and its project, once.
            // Example: units /P/a/b/x.txt and /P/a/y.txt add /P/a/b and /P/a, and /P/a is entered
            // only the first time.
            if (updateMode == UPDATE_PARENTS) {
                Vector parents = new Vector();
                // collect the parent folders of all units
                Hashtable unitHash = new Hashtable();
                int count = units.size();
                CMUnit unit = null;
                IResource testUnit = null;
                IProject proj = null;
                String unitMarker = "unit";
                String parentMarker = "parent";
                String name = "";

                for (int i = 0; i < count; i++) {
                    unit = (CMUnit) units.elementAt(i);
                    unitHash.put(unit.getFullyQualifiedName(), unitMarker);
                }

                for (int i = 0; i < count; i++) {
                    unit = (CMUnit) units.elementAt(i);
                    testUnit = unit.getResource().getParent();
                    proj = unit.getProject();

                    // The walk stops at the project or at the top of the tree.
                    while (testUnit != null
                            && testUnit != proj
                            && testUnit.getProject() != null) {
                        name = "";
                        if (testUnit == null)
                            break;
                        IPath iPath = testUnit.getFullPath();
                        if (iPath == null)
                            break;
                        name = iPath.toString();

                        if (unitHash.get(name) == null) {
                            unitHash.put(name, parentMarker);
                            parents.add(new CMUnit(testUnit));
                        } // end if unithash.get
                        testUnit = testUnit.getParent();
                    } // end while test unit != null
                } // end for i
                units.addAll(parents);
            } // end if update parents
        } // end if update All

        // The produce-on-demand setting decides between queuing and a direct produce thread.
        if (produceOnDemandEnabled()) {
            produceOnDemand(units, produceMode, "updateStatus");
        } else {
            produce(units, updateProjects, "updateStatus");
        }

    } //end updateStatus


    public void updateUI(SelectionMapToCMUnits map, boolean justProjects) {
        // Clears updateFromCommand so that update() runs its refresh as a workspace runnable. The
        // field is shared, so the last caller decides.
        updateFromCommand = false;
        ClearCasePlugin.logTrace(
                "RSCMService.updateUI(map,justProjects="
                        + justProjects
                        + ")", null);

        // A map with no selection, no structured selection or no cache reaches no listener.
        if (map != null
                && map.getSelection() != null
                && map.getStructuredSelection() != null
                && map.getCache() != null) {
            for (int i = 0; i < getListOfUpdateUIListeners().size(); i++) {
                // Shutdown stops the notification between listeners.
                if (isShuttingDown()) {
                    return;
                }
                ((IUpdateUIListener) getListOfUpdateUIListeners().elementAt(
                        i)).update(
                        map,
                        justProjects);
            }

            trace(1, "updateUI(map,justProjects)", "finished");
        }
    }


    public void updateUIFromCommand(SelectionMapToCMUnits map, boolean justProjects) {
        // Sets updateFromCommand so that update(), when on the UI thread, runs the refresh through
        // the progress service under the scheduling rule.
        updateFromCommand = true;
        ClearCasePlugin.logTrace(
                "RSCMService.updateUI(map,justProjects="
                        + justProjects
                        + ")", null);

        if (map != null
                && map.getSelection() != null
                && map.getStructuredSelection() != null
                && map.getCache() != null) {
            for (int i = 0; i < getListOfUpdateUIListeners().size(); i++) {
                if (isShuttingDown()) {
                    return;
                }
                IUpdateUIListener iul = (IUpdateUIListener) getListOfUpdateUIListeners().elementAt(i);
                iul.update(
                        map,
                        justProjects);
            }

            trace(1, "updateUI(map,justProjects)", "finished");
        }
    }


    public void updateUI(Vector units, boolean justProjects) {
        updateFromCommand = false;
        ClearCasePlugin.logTrace(
                "RSCMService.updateUI(vec[" + units.size() + "],justProjects="
                        + justProjects
                        + ")", null);

        // Builds a map whose selection and structured selection are both the units themselves.
        UnitStatusCache cache = new UnitStatusCache();

        cache.addUnits(units);

        updateUI(
                new SelectionMapToCMUnits(
                        cache.getAllUnitsAsStructuredSelection(),
                        cache.getAllUnitsAsStructuredSelection(),
                        cache),
                justProjects);

        trace(1, "updateUI(vec)", "[" + units.size() + "] finished");
    }


    public void updateUIFromCommand(Vector units, boolean justProjects) {
        updateFromCommand = true;
        ClearCasePlugin.logTrace(
                "RSCMService.updateUI(vec[" + units.size() + "],justProjects="
                        + justProjects
                        + ")", null);

        UnitStatusCache cache = new UnitStatusCache();

        cache.addUnits(units);

        updateUIFromCommand(
                new SelectionMapToCMUnits(
                        cache.getAllUnitsAsStructuredSelection(),
                        cache.getAllUnitsAsStructuredSelection(),
                        cache),
                justProjects);

        trace(1, "updateUI(vec)", "[" + units.size() + "] finished");
    }


    /**
     * @param delta
     */
    public boolean visit(IResourceDelta delta) throws CoreException {

        IResource resource = delta.getResource();

        if(ClearCasePlugin.getPlugin() != null) {
        	

        if (ClearCasePlugin.getPlugin().isDebugging()) { 
        	
            String resName
                    = ((resource != null)
                            && (resource.getLocation() != null))
                            ? resource.getLocation().toOSString() : "null";
            String deltaKindName;

            switch (delta.getKind()) {
                case IResourceDelta.ADDED :
                    deltaKindName = "added";
                    break;
                case IResourceDelta.REMOVED :
                    deltaKindName = "removed";
                    break;
                case IResourceDelta.CHANGED :
                    deltaKindName = "changed";
                    break;
                default :
                    deltaKindName = "other";
                    break;
            }

            ClearCasePlugin.logTraceOptional(
                    "RSCMService.visit("
                            + deltaKindName
                            + " "
                            + resName
                            + ")",
                    3,
                    false,
                    null);

        }

      }
        switch (delta.getKind()) {

            case IResourceDelta.ADDED :


                // An open project added in ClearCase mode is connected. markAdds is cleared here,
                // so resources visited after an added project are not marked.
                if (resource instanceof IProject) {

                    IProject project = (IProject) resource;

                    if (isClearCaseMode() && project.isOpen()) {

                        connectProject(project);

                    }
                    markAdds = false;

                } //end if

                Vector list = new Vector();
                IResource[] array = null;

                list.addElement(resource);
                array = new IResource[list.size()];
                list.copyInto(array);

                // The filter drops a resource that is no longer local or is phantom, leaving
                // nothing to handle.
                list = convertToCMUnits(array);

                for (int i = 0; i < list.size(); i++) {

                    CMUnit unit = (CMUnit) list.elementAt(i);

                    // In ClearCase mode each added resource is queued through onResourceAdded.
                    // Otherwise, during a marking walk, it gets CM_DISCONNECTED_ADD.
                    if (isClearCaseMode())
                        onResourceAdded(unit.getResource());
                    else if (markAdds) {
                        ClearCasePlugin.logTraceOptional(
                                "RSCMService::Visit(Disconnected) - markAdded: " +
                                unit.getResource().getLocation().toOSString(),
                                2, false, null);
                        unit.setProperty(RSCMService.CM_DISCONNECTED_ADD,
                                         new Boolean(true));
                    }
                } //end for
                break;

            case IResourceDelta.CHANGED :

                if (isClearCaseMode()) {
                    // Opening or closing a project arrives as a CHANGED delta with the OPEN flag.
                    if ((delta.getFlags()
                            & IResourceDelta.OPEN)
                            != 0) {
                        if (resource instanceof IProject) {
                            onProjectOpenOrClose((IProject) resource);
                        }
                    }

                    if ((delta.getFlags() & IResourceDelta.DESCRIPTION) != 0) {
                        if (resource instanceof IProject) {
                            projectDescription.updateProject((IProject) resource);
                        }
                    }
                }

        } // end switch

        // Always true, so every child delta is visited too.
        return true;

    } //end visit method

	/**
	 * Checks LC_CTYPE, LC_ALL and LANG in that order, and shows one dialog for the first value
	 * containing "utf8" or "gb18030". Without an active shell, the dialog is posted to the UI
	 * thread, falling back to the default display and finally to a new shell, disposed after the
	 * dialog.
	 */
	private void checkEnvironmentVariables() {
		String[] envVars = {"LC_CTYPE", "LC_ALL", "LANG"};
		String utf8 = "utf8";
		String gb18030 = "gb18030";
		String envSetting = "";
		String locale = "";
		for (int i=0; i<envVars.length; i++) {
			envSetting = ClearCaseConnection.calGetEnvp(envVars[i], envSetting);
			// Matching is case-sensitive on the plain text: en_US.utf8 matches, en_US.UTF-8 does
			// not.
			if (envSetting.indexOf(utf8) != -1) {
				locale = "UTF-8";
			} else if (envSetting.indexOf(gb18030) != -1) {
				locale = "GB18030";
			}
			if (locale.equals("") == false) {
				final String title = ResourceClass.GetResourceString("RSCMService.LANG_TITLE");
				final String message = ResourceClass.GetResourceString
					("RSCMService.LANG_MESSAGE", new String[] {envVars[i], locale});
				Display dis = Display.getCurrent();
				Shell parentShell = ((dis == null) ? null : dis.getActiveShell());
				if (parentShell != null) {
					CMDetialDialog.detailDialog(parentShell,
							title, message,
							2);
				} else {
					dis = ClearCasePlugin.getCurrentDisplay();
					if (dis != null) {
						dis.asyncExec(
							new Runnable() {
								public void run() {
									Display display = Display.getCurrent();
									Shell shell = ((display == null) ? null : display.getActiveShell());
									if (shell == null) {
										display = Display.getDefault();
										shell = ((display == null) ? null : display.getActiveShell());
									}
									Shell created = null;
									if (shell == null) {
										shell = created = ((display == null) ? null : new Shell(display));
									}
									CMDetialDialog.detailDialog(shell,
														title, message,
														2);
									if (created != null) {
										created.dispose();
									}
								}
							}
						); //end asyncExec
					}
				}
				// Only the first matching variable produces a dialog.
				break;
			}
		}
	}

	/**
	 * True only when the project's location lies on a file system named MVFS; a missing location
	 * or a failing lookup gives false.
	 */
	private boolean checkForMVFS(IProject project) {
		IPath path = ((project == null) ? null : project.getLocation());
		File file = ((path == null) ? null : path.toFile());
		if (file != null) {
			String mvfs = "";
			try {
				mvfs = RSRegistryLookUp.getFileSystem(file.getAbsolutePath());
			} catch (Throwable e) {
				return false;
			}

			if (mvfs.equals(mvfsString)) {
				return true;
			}
		}
		return false;
	}

    public boolean providerCheck(IProject project) {

        // Returns true when the project is, or becomes, mapped to this provider, and false
        // otherwise, including during workspace shutdown.
        if (project == null || isWorkspaceShuttingDown()) {
            return false;
        }
		
		RepositoryProvider providerRobot = RepositoryProvider.getProvider(project,"com.bravoria.test.ft.wswplugin.CCRepositoryProviderID");
		// Projects mapped to the other provider id named here are never touched.
		if(providerRobot != null)
		{
			return false;
		}
        RepositoryProvider provider
                = RepositoryProvider.getProvider(
                project,
                ProviderBasePlugin.getTypeId());


        if (provider != null) {
            return true;
        } //end if

        // Team's map touches the project, which the workspace refuses while its tree is locked
        // (POST_CHANGE); the POST_BUILD pass of resourceChanged maps the project then.
        if (ResourcesPlugin.getWorkspace().isTreeLocked())
            return false;

        boolean addCCAsProvider = false;
        String projPath = project.getLocation().toString();
        int status = -1;
		// A stored false for the capabilities preference stops every later capability check in
		// this session.
		if (checkCapabilities) {
			Boolean enabled = (Boolean)RSCMService.getInstance().getPreference(
						  "com.bravoria.clearcase.ClearCasePlugin.ST_Capabilities",
						  1);
			if (enabled != null && enabled.booleanValue() == false)
				checkCapabilities = false;
		}

        if (isClearCaseMode()) {

            // In ClearCase mode, any status other than -1 for the project location makes the
            // project mapped.
            status = ClearCaseConnection.getCalStatus(projPath);
            if (status != -1)
                addCCAsProvider = true;
            else if (CMSnapshotView.findSnapRootViewOffline(projPath)){ }

        } else {

            // In filesystem mode, a snapshot view root found offline maps the project. Otherwise a
            // project on MVFS only turns on the capability activity, once, without mapping.
            boolean root = CMSnapshotView.findSnapRootViewOffline(projPath);

			if (root) {
				addCCAsProvider = true;
			} else 	if (checkCapabilities && checkForMVFS(project)) {
				// Enable capabilities for projects located on MVFS
				CCPluginContribution.enableActivity(); 
				checkCapabilities = false;
				IPreferenceStore store
						= ClearCasePlugin.getPlugin().getPreferenceStore();
				store.setValue(
					"com.bravoria.clearcase.ClearCasePlugin.ST_Capabilities",
					checkCapabilities);

				checkEnvironmentVariables();
			}
        } // end else not clearcasemode

        if (addCCAsProvider) {
            try {
                // A closed project is not mapped.
                if (project.isOpen() == false)
                    return false;
                RepositoryProvider.map(
                        project,
                        ProviderBasePlugin.getTypeId());
				// The capability activity is turned on at most once, and the preference write
				// keeps it off for later sessions as well.
				if (checkCapabilities) {
					CCPluginContribution.enableActivity(); 
					checkCapabilities = false;
					IPreferenceStore store
						  = ClearCasePlugin.getPlugin().getPreferenceStore();
					store.setValue(
						"com.bravoria.clearcase.ClearCasePlugin.ST_Capabilities",
						checkCapabilities);

					checkEnvironmentVariables();
			   }
            } catch (TeamException ex) {
                ClearCasePlugin.logTrace(
                        "Failed to add persistant nature: RSCMService",
                        ex);

                return false;

            }

            // In filesystem mode the project is mapped but not connected.
            if (!isClearCaseMode()) {
                return true;
            }

            connectProject(project);

            // With project status 2, every unit is set to 4 and an add offer is posted to the UI
            // thread. The offer runs handleOnDemandAdd directly on that thread; units still at 4
            // afterwards become 16 and are redrawn.
            if (status == 2) {
                final Vector v = RSCMService.getInstance().convertToCMUnits(project);
                for (int i = 0; i < v.size(); i++) {
                    CMUnit u = (CMUnit) v.get(i);
                    u.setStatus(4);
                }
                // offer to add the units; those still unknown afterwards
                // are marked as not controlled
                ClearCasePlugin.getCurrentDisplay().asyncExec(
                        new Runnable() {
                            public void run() {
                                RSCMService.getInstance().handleOnDemandAdd(v, false);

                                Vector notAdded = new Vector();

                                for (int i = 0; i < v.size(); i++) {
                                    CMUnit u = (CMUnit) v.get(i);
                                    if (u.getCMStatus()
                                            == 4) {
                                        u.setStatus(
                                                16);
                                        notAdded.add(u);
                                    }
                                } //end for

                                RSCMService.getInstance().updateUI(
                                        notAdded,
                                        false);
                            }//end run

                        } //end runnable
                ); //end asyncExec

            }
            return true;

        } //end if addCCAsProvider
        return false;
    }// end method provider check


    /**
     * Set by the updateUI variants just before listeners are notified, and read by update(). It is
     * true only when the update came from updateUIFromCommand.
     */
    boolean updateFromCommand = false;


    public void connectToClearCase(boolean isSilent) {

        ClearCasePlugin.logTrace("RSCMService.connectToClearCase", null);

        ConnectToClearCaseCommand command
                = (ConnectToClearCaseCommand) getCommand(
                ResourceClass.GetResourceString("IDS_CONNECT_TO_SRC_BTN"));
        // A missing connect command skips the connect, but the listener toggle below still runs.
        if (command != null) {
            command.setIsConnectionSilent(isSilent);
            command.execute(new UnitStatusCache());
        }

// this code for handling ClearCase monitor, when CC gets connected
		if (ccRefreshListenerAdded == false) {
			// Each call flips ccRefreshListenerAdded. So the first, third and later odd calls add
			// the refresh listener, and the even calls remove it. The flag does not depend on the
			// connection result.
			ccRefreshListenerAdded = true;
		} else {
			ccRefreshListenerAdded = false;
		}

		// The same listener object is used for every add and remove.
		if (ccStatusListener == null)
			ccStatusListener = new CcStatusListener();
		addRemoveCcRefreshListenerToHandler(ccRefreshListenerAdded);
	}

	public void addRemoveCcRefreshListenerToHandler(boolean addListenerToggle) {
		String arfMessage =
				"Auto-refresh mechanism for ClearCase Plugin UI will not be enabled.";
		String refreshStatusHandlerClass =
				"com.ibm.rational.clearcase.ccrefresh.cmstatus.CcRefreshStatusHandler";
		String methodString = "";
		String methodStringBase = " Method access attempted: ";
		// The refresh bundle is optional and reached only by reflection. Without it this method
		// does nothing, and no class from it is needed at compile time.
		ccRefreshBundle = Platform.getBundle(ccRefreshSymbolicName);
		if (ccRefreshBundle != null) {
			try {
				ClearCasePlugin.logTrace("RSCMService.addCcRefreshListenerToHandler: Starting "
					   + "CcRefreshBundle!", null);

				startCcRefreshBundle();

				Class rfshClazz = ccRefreshBundle.loadClass(refreshStatusHandlerClass);
				// get the handler listener
				methodString = methodStringBase + "RefreshStatusHandler.getinstance()."; 
				Method giMethod = rfshClazz.getMethod("getInstance");
				methodString = methodStringBase + "RefreshStatusHandler.addStatusListener(Observer obs)."; 
				Method aslMethod
							= rfshClazz.getMethod(
								  "addStatusListener",
								  new Class[] {Observer.class});
				methodString = methodStringBase + "RefreshStatusHandler.removeStatusListener(Observer obs)."; 
				Method rslMethod
							= rfshClazz.getMethod(
								  "removeStatusListener",
								  new Class[] {Observer.class});
				// getInstance is static, so it is invoked with a null target.
				Object ccrshObject = giMethod.invoke(null);
				// if not connected, remove listener
				if (addListenerToggle) {
					aslMethod.invoke(ccrshObject,
							new Object[] {ccStatusListener});
				} else {
					rslMethod.invoke(ccrshObject,
							new Object[] {ccStatusListener});
				}
			} catch (BundleException bunExc) {
				// Every bundle or reflection failure is logged rather than thrown, so connecting
				// goes on without the refresh listener.
				ClearCasePlugin.logInfo(
						   "ClearcasePlugin.addCcRefreshListenerToHandler: Bundle startup "
						   + "failed for: "
						   + ccRefreshSymbolicName + " "
						   + arfMessage, bunExc);
			} catch (ClassNotFoundException cnfExc) {
				ClearCasePlugin.logInfo(
						   "ClearcasePlugin.addCcRefreshListenerToHandler: "
						   + refreshStatusHandlerClass + " not found.",
						   cnfExc);
			} catch (IllegalAccessException iaExc) {
				ClearCasePlugin.logWarning(
						   "ClearcasePlugin.addCcRefreshListenerToHandler: " + arfMessage,
						   iaExc);
			} catch (InvocationTargetException itExc) {
				ClearCasePlugin.logWarning(
						   "ClearcasePlugin.addCcRefreshListenerToHandler: " + arfMessage,
						   itExc);
			} catch (NoSuchMethodException nsfExc) {
				ClearCasePlugin.logWarning(
						   "ClearcasePlugin.addCcRefreshListenerToHandler: " + arfMessage + 
								 methodString, nsfExc);
			}
		}
	}

	public void resetCCRefreshMonitor (IProject project) {
		String arfMessage =
				   "Auto-refresh mechanism will not be able to monitor project: " + project.getName();
		String refreshMonitorClass =
				   "com.ibm.rational.clearcase.ccrefresh.monitor.CcRefreshMonitor";
		// Only addRemoveCcRefreshListenerToHandler sets ccRefreshBundle, so before the first
		// connect this method returns at once.
		if (ccRefreshBundle == null) {
			// if ccRefresh plug-in is not in use, drop out!
			return;
		}
		try {
			startCcRefreshBundle();
			Class monitorClass = ccRefreshBundle.loadClass(refreshMonitorClass);
			// The monitor comes from the static getCcRefreshMonitor and the provider from the
			// monitor. resetMonitors(IResource) is looked up on the provider's runtime class and
			// called with the project.
			Method getMonitorMethod = monitorClass.getMethod("getCcRefreshMonitor");
			Method getProviderMethod = monitorClass.getMethod("getCcRefreshProvider");
			Object monitor = getMonitorMethod.invoke(null);
			if (monitor != null) {
				Object provider = getProviderMethod.invoke(monitor);

				Class providerClass = provider.getClass();
				Method resetMethod = providerClass.getMethod("resetMonitors",
						   new Class[] {IResource.class});
				resetMethod.invoke(provider, new Object[] {project});
			}
		} catch (BundleException bunExc) {
			ClearCasePlugin.logWarning(
					   "ClearcasePlugin.addCcRefreshListenerToHandler: Bundle startup "
					   + "failed for: "
					   + ccRefreshSymbolicName + " "
					   + arfMessage, bunExc);
		} catch (ClassNotFoundException cnfExc) {
			ClearCasePlugin.logWarning(
					   "ClearcasePlugin.addCcRefreshListenerToHandler: "
					   + refreshMonitorClass + " not found. "
					   + arfMessage,
					   cnfExc);
		} catch (IllegalAccessException iaExc) {
			ClearCasePlugin.logWarning(
					   "ClearcasePlugin.addCcRefreshListenerToHandler: " + arfMessage,
					   iaExc);
		} catch (InvocationTargetException itExc) {
			ClearCasePlugin.logWarning(
					   "ClearcasePlugin.addCcRefreshListenerToHandler: " + arfMessage,
					   itExc);
		} catch (NoSuchMethodException nsfExc) {
			ClearCasePlugin.logWarning(
					   "ClearcasePlugin.addCcRefreshListenerToHandler: " + arfMessage,
					   nsfExc);
		}
	}

	private void startCcRefreshBundle() throws BundleException {
		// The condition holds only for RESOLVED, so installed, starting and active bundles are
		// left as they are. A BundleException from start() goes to the callers, which log it.
		int state = ccRefreshBundle.getState();
		// only a resolved bundle is started
		if (state == Bundle.RESOLVED &&
				state != Bundle.INSTALLED &&
				state != Bundle.UNINSTALLED &&
				state != Bundle.STARTING &&
				state != Bundle.ACTIVE) {
			ccRefreshBundle.start();
		}
	}

	public void notifyContentChange(ICMCommand cmCommand, Vector units) {}

    /**
     * Refresh work run as a WorkspaceModifyOperation that holds the units' scheduling rule. update
     * uses it, through the progress service, only when called on the UI thread from a command.
     */
    private static class WMORunnable extends WorkspaceModifyOperation {

        Enumeration cacheEnum = null;

        Vector cacheVector = null;

        public WMORunnable(RSCMService outer,
                ISchedulingRule isr,
                Object o) {
            super(isr);
            cacheEnum = null;
            cacheVector = null;
            // Holds either an enumeration of models, whose root projects are refreshed, or a
            // vector of units, refreshed one by one.
            if (o instanceof Enumeration) {
                cacheEnum = (Enumeration) o;
            }
            if (o instanceof Vector) {
                cacheVector = (Vector) o;
            }
        }

        protected void execute(IProgressMonitor monitor)
                throws CoreException,
                InvocationTargetException,
                InterruptedException {
            if (this.cacheEnum != null)
                execEnum(cacheEnum, monitor);
            if (this.cacheVector != null)
                execVector(cacheVector, monitor);
        }

        private void execEnum(Enumeration m, IProgressMonitor monitor) {
            // Refresh each project root of the models.

            ClearCasePlugin.logTrace(
                    "RSCMService.update THREAD-START project-loop",
                    null);
            while (m.hasMoreElements()) {
                UnitStatusCache.CMModel model
                        = (UnitStatusCache.CMModel) m.nextElement();
                IProject root = model.getRootUnit();

                if (isShuttingDown()) {
                    return;
                }

                try {
                    ClearCasePlugin.logTrace(
                            "RSCMService.update project: " +
                            root.getName(), null);
                    root.refreshLocal(IResource.DEPTH_INFINITE, null);
                } catch (CoreException e) {
                    ClearCasePlugin.logError(e.getMessage(), e);
                }
            } //end while
            ClearCasePlugin.logTrace("RSCMService.update THREAD-END project-loop ", null);
        } //end execEnum

        private void execVector(Vector refreshList, IProgressMonitor monitor) {
            ClearCasePlugin.logTrace(
                    "RSCMService.update THREAD-END  file-loop [" +
                            refreshList.size() + "]",
                    null);

            monitor.beginTask("Refreshing Tree", refreshList.size());

            // Cancel or shutdown ends the loop; units already refreshed stay refreshed.
            for (int i = 0; i < refreshList.size(); i++) {

                if (monitor.isCanceled()) {
                    return;
                }

                if (isShuttingDown()) {
                    return;
                }

                monitor.subTask("Refresh element");
                ((CMUnit) refreshList.elementAt(i)).refreshFromLocal(monitor);

                monitor.worked(1);
            }

            ClearCasePlugin.logTrace("RSCMService.update THREAD-END  file-loop ", null);

            monitor.done();

        } //end execVector

    } //end WMOR runnable

    /**
     * Same refresh work as WMORunnable, run through IWorkspace.run without a rule for every update
     * that is not both from a command and on the UI thread.
     */
    private class IWSRunnable implements IWorkspaceRunnable {

        private Enumeration cacheEnum = null;

        private Vector cacheVector = null;

        public IWSRunnable(Object o) {
            cacheEnum = null;
            cacheVector = null;
            if (o instanceof Enumeration) {
                cacheEnum = (Enumeration) o;
            }
            if (o instanceof Vector) {
                cacheVector = (Vector) o;
            }
        }

        public void run(IProgressMonitor monitor)
                throws CoreException {
            if (this.cacheEnum != null)
                execEnum(cacheEnum, monitor);
            if (this.cacheVector != null)
                execVector(cacheVector, monitor);
        }

        private void execEnum(Enumeration m, IProgressMonitor monitor) {
            // Refresh each project root of the models.

            ClearCasePlugin.logTrace(
                    "RSCMService.update THREAD-START project-loop",
                    null);
            while (m.hasMoreElements()) {
                UnitStatusCache.CMModel model
                        = (UnitStatusCache.CMModel) m.nextElement();
                IProject root = model.getRootUnit();

                if (isShuttingDown()) {
                    return;
                }

                try {
                    ClearCasePlugin.logTrace(
                            "RSCMService.update project: " +
                            root.getName(), null);
                    // Each project is refreshed to full depth with no progress monitor. A
                    // CoreException for one project is logged and the loop goes on.
                    root.refreshLocal(IResource.DEPTH_INFINITE, null);
                } catch (CoreException e) {
                    ClearCasePlugin.logError(e.getMessage(), e);
                }

            } //end while

            ClearCasePlugin.logTrace("RSCMService.update THREAD-END project-loop ", null);

        } //end execEnum

        private void execVector(Vector refreshList, IProgressMonitor monitor) {

            ClearCasePlugin.logTrace(
                    "RSCMService.update THREAD-END  file-loop [" +
                            refreshList.size() + "]",
                    null);

            monitor.beginTask("Refreshing Tree", refreshList.size());

            for (int i = 0; i < refreshList.size(); i++) {

                if (monitor.isCanceled()) {
                    return;
                }

                if (isShuttingDown()) {
                    return;
                }

                monitor.subTask("Refresh element");
                ((CMUnit) refreshList.elementAt(i)).refreshFromLocal(monitor);
                monitor.worked(1);
            }

            ClearCasePlugin.logTrace("RSCMService.update THREAD-END  file-loop ", null);

            monitor.done();

        } //end execVector

    } //end IWSRunnable

	/**
	 * Four reusable handler jobs that resourceChanged uses in turn; handlerJobSlot is the next
	 * slot and wraps from 3 back to 0.
	 */
	private static ResourceChangedHandlerJob[] handlerJobs = new ResourceChangedHandlerJob[4];
	private static int handlerJobSlot = 0;

    /**
     * Merges the batches queued for its slot, refreshes their unknown statuses and passes the
     * added units to handleOnDemandAdd. It is a system job at long priority, and one object per
     * slot is scheduled again rather than duplicated.
     */
    private class ResourceChangedHandlerJob
            extends Job {

        private Vector refreshUnits = null;

        private int slot = 0;

        private Vector onDemandUnits = null;

        private int count = 0;

        // system job with long-running priority
        public ResourceChangedHandlerJob(int slot,
                String name) {
            super(name);
            refreshUnits = new Vector();
            onDemandUnits = new Vector();
            this.slot = 0;
            count = 0;
            super.setSystem(true);
            super.setPriority(Job.LONG);
            this.slot = slot;
        } //end ctor

        private ArrayList unknownStatusBatches = new ArrayList();

        private ArrayList onDemandAddBatches = new ArrayList();

        /**
         * Batches are added from resourceChanged under the list's own lock, possibly while a run
         * is in progress.
         */
        public void addUnknownStatusUnits(Vector units) {
            synchronized (unknownStatusBatches) {
                unknownStatusBatches.add(units);
            }
        }

        public void addOnDemandAddUnits(Vector units) {
            synchronized (onDemandAddBatches) {
                onDemandAddBatches.add(units);
            }
        }

        protected IStatus run(IProgressMonitor monitor) {

            // While the job works, its thread is renamed with the slot and run count; the old name
            // is restored at the end.
            Thread thisThread = getThread();
            String currentName = thisThread.getName();

            thisThread.setName(
                    "RSCMService.handleOnDemandAddJob #" + slot + " -- " +
                            count);
            // The batch counts are taken first. Only that many batches are merged now and removed
            // later, so batches added during the run remain for the next one.
            int unknownBatchCount = unknownStatusBatches.size();
            int onDemandBatchCount = onDemandAddBatches.size();

            for (int i = 0; i < unknownBatchCount; i++) {
                refreshUnits.addAll((Vector) unknownStatusBatches.get(i));
            }

            for (int i = 0; i < onDemandBatchCount; i++) {
                onDemandUnits.addAll((Vector) onDemandAddBatches.get(i));
            }

            // Unknown statuses are queried synchronously on this job thread.
            refreshUnknownStatus(refreshUnits);

            // A project added in this change is mapped by providerCheck in the auto-build's
            // POST_BUILD pass, which may post an add offer of its own: before offering anything,
            // wait for the build and for that offer, so that each unit is offered once and after
            // its project is mapped.
            if (!onDemandUnits.isEmpty()) {
                try {
                    Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, monitor);
                } catch (InterruptedException e) {
                    // An interrupted wait cancels the run, and its batches stay queued.
                    return Status.CANCEL_STATUS;
                }
                // An empty syncExec returns only after runnables posted earlier with asyncExec
                // have run on the UI thread, and that includes an add offer posted by
                // providerCheck.
                ClearCasePlugin.getCurrentDisplay().syncExec(new Runnable() {
                    public void run() { }
                });
            }

            // During shutdown no offer is made and the batches stay queued.
            if (isShuttingDown()) {
                return Status.OK_STATUS;
            }

            // handleOnDemandAdd posts the add offer itself to the UI thread.
            handleOnDemandAdd(onDemandUnits, true);

            thisThread.setName(currentName);

            // Exactly unknownBatchCount batches are removed from the front, the ones merged above.
            // Batches added in the meantime stay queued.
            synchronized (unknownStatusBatches) { // remove only the batches processed by this run
                for (int i = 0; i < unknownBatchCount; i++) {
                    if (!unknownStatusBatches.isEmpty()) {
                        unknownStatusBatches.remove(0);
                    }
                }
            }

            synchronized (onDemandAddBatches) {
                for (int i = 0; i < onDemandBatchCount; i++) {
                    if (!onDemandAddBatches.isEmpty()) {
                        onDemandAddBatches.remove(0);
                    }
                }
            }

            onDemandUnits.clear();
            refreshUnits.clear();

            count++;

            return Status.OK_STATUS;

        }

        /**
         * Checks if the resource change handler should run of not.
         * If there is something remaining on the list the returns true.
         * else returns false;
         */

        public boolean shouldRun() {

            // The job runs only when at least one batch is queued; otherwise the scheduled run is
            // skipped.
            boolean shouldrun = false;

            if (onDemandAddBatches.isEmpty() && unknownStatusBatches.isEmpty())
                shouldrun = false;
            else
                shouldrun = super.shouldRun();

            return shouldrun;
        } //end shouldrun


        // keeps only the units whose resource is visible
        private Vector filterVisible(Vector cmunits) {
            Vector visibleUnits = new Vector();
            IResource resource = null;
            Iterator cmiter = cmunits.iterator();
            while (cmiter.hasNext()) {
                CMUnit unit = (CMUnit) cmiter.next();
                if (unit != null)
                    resource = unit.getResource();
                if (resource != null) {
                    IProject project = resource.getProject();
                    int type = resource.getType();
                    boolean isVisible = false;
                    switch (type) {
                        case IResource.FILE:
                            isVisible =
                                    CCVisibleFolder.isFileVisible(project, resource);
                            break;
                        case IResource.FOLDER:
                            isVisible =
                                    CCVisibleFolder.isFolderVisible(
                                            project,
                                            resource.getParent());
                            break;
                        default:
                            break;
                    }
                    if (isVisible)
                        visibleUnits.add(unit);
                }
            }
            return visibleUnits;
        }

    } //end inner class - ResourceChangedHandlerJob

    /**
     * Adds the units of its own cache to source control on the UI thread while holding a rule over
     * their resources. It then records the units in the project description and queries them again
     * together with their ancestor folders.
     */
    static class AddToSourceJob extends Job {
        UnitStatusCache cache;

        String comment;

        boolean keepCheckedOut;

        public AddToSourceJob(String name,
                UnitStatusCache cache,
                String comment,
                boolean keepCheckedOut) {
            super(name);
            this.cache = cache;
            this.comment = comment;
            this.keepCheckedOut = keepCheckedOut;
        } //

        public IStatus run(IProgressMonitor monitor) {
            IStatus status = Status.OK_STATUS;
            IProject project = null;
            boolean hasRuleResources = false;

            if (cache.isEmpty())
                return status;

            // Each unit resource whose project exists is added to the rule once. If none qualify,
            // no rule is taken.
            ArrayList ruleResourceList = new ArrayList();
            IJobManager jobManager = Platform.getJobManager();
            Vector units = null;
            if (cache != null) {
                units = cache.getAllUnits();
            }
            if (units != null) {
                CMUnit cmunit = null;
                for (int k = 0; k < units.size(); k++) {
                    cmunit = (CMUnit) units.get(k);
                    if (cmunit != null) {
                        project = cmunit.getProject();
                        if (project.exists()) {
                            IResource resource = cmunit.getResource();
                            if (resource != null) {
                                hasRuleResources = true;
                                // avoid duplicates
                                if (!ruleResourceList.contains(resource)) {
                                    ruleResourceList.add(resource);
                                }
                            }
                        }
                    }
                }
            } //end if units

            IResource ruleResources[] = (IResource[]) ruleResourceList.toArray(new IResource[ruleResourceList.size()]);
            MultiRule mRule = new MultiRule(ruleResources);

            try {
                if (hasRuleResources) {
                    // beginRule blocks this job until no other job holds a conflicting rule on
                    // these resources.
                    jobManager.beginRule(mRule, null);
                }

                // The add runs on the UI thread through syncExec, so the job waits for it to
                // finish.
                ClearCasePlugin.getCurrentDisplay().syncExec(
                        new Runnable() {
                            public void run() {
                                RSCMService.getInstance().getCmOperations().addToSource(
                                        cache,
                                        comment,
                                        keepCheckedOut,
                                        false);
                            }//end run
                        }//end runnable
                );

                RSCMService.getInstance().getProjectDescription().checkUnits(cache);

                // Queries the added units and their ancestor folders again through updateStatus.
                RSCMService.getInstance().updateStatus(
                        cache,
                        RSCMService.UPDATE_PARENTS);

            } catch (IllegalArgumentException iaExc) {
                // An IllegalArgumentException becomes an ERROR status. The rule is released in
                // finally, and the cache is cleared either way.
                status = new Status(IStatus.ERROR, ClearCasePlugin.getUniqueID(), 0, iaExc.getMessage(), iaExc);
                ClearCasePlugin.logError("RSCMService::cleanUp: Exception occured", iaExc);
            } finally {
                if (hasRuleResources) {
                    jobManager.endRule(mRule);
                }
            }

            cache.clear();

            return status;

        }

    }

	/**
	 * Observer given to the refresh bundle's status handler. It reacts only in ClearCase mode and
	 * only to observables whose class name ends with CcRefreshStatusHandler.
	 */
	private class CcStatusListener implements Observer {
		public void update(Observable o, Object arg) {
			Class clazz = null;
			RSCMService rscmSvc = RSCMService.getInstance();
			if (rscmSvc != null
				&& rscmSvc.isClearCaseMode()
				&& o != null) {
 				clazz = o.getClass();
 				String name = clazz.getName();
				if (name != null
					&& name.endsWith("CcRefreshStatusHandler") ) {
					statusChangedEvent(arg);
				}
			}
		}
		
		/**
		 * Only IResource arguments count, and a unit is redrawn only when its status changed.
		 * Nothing happens once the workspace is shutting down.
		 */
		public void statusChangedEvent(final Object arg) {
			final RSCMService service = RSCMService.getInstance();
			if (RSCMService.instance.isClearCaseMode() && isWorkspaceShuttingDown() == false) {
				if (arg instanceof IResource) {
						CMUnit cmu = new CMUnit((IResource)arg);

						if (cmu.hasStatusChanged()) {
							Vector v = new Vector();
							v.add(cmu);
							
							service.updateUI(v, false);
						}
				}
			}
		}
	}

	/**
	 * Builds and opens the check-in selection dialog on the UI thread for onDemandCheckIn's
	 * syncExec. It keeps the dialog, so after syncExec returns the caller can read the comment,
	 * the keep-checked-out choice and whether OK was pressed.
	 */
	private class CCDialogRunnable implements Runnable {

		
		private int cmd = 0;
		private UnitStatusCache cache = null;
		private ElementSelectionDialog frmElems = null;
		
		public CCDialogRunnable(int cmd, UnitStatusCache cache) {
			this.cmd = cmd;
			this.cache = cache;
		}
		
		public void run() {
			frmElems
					= new ElementSelectionDialog(
									  Display.getCurrent().getActiveShell(),
									  cache,
									  cmd,
									  ResourceClass.GetResourceString(
											   "elementSelectionDialog.Check_In_Elements"),
									  false);
			frmElems.open();
		}
		
		public ElementSelectionDialog getElementSelectionDialog() {
			return frmElems;
		}
	}
}
