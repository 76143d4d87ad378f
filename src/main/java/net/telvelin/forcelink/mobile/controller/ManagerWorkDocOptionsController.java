/*
 * Shows a menu of actions for one manager work document that arrives in the launching intent's
 * "workDoc" extra, and dispatches whichever action is tapped. Details and notes open as child
 * screens; when one returns an updated work doc, this screen restarts itself with that copy.
 * Assigning work loads the manager's resources in the background, merges them with the resources
 * already allocated, shows a multi-choice dialog and sends the checked ids to the server. For an
 * ungrouped work request, a preview call decides between creating a work order straight away and
 * offering existing work orders to group it to; on success either path fetches the target work
 * order and reopens this screen on it. Every background task holds the screen through a weak
 * reference and calls loading() before its work and ready() after it.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.service.impl.CommunicationsException;
import net.telvelin.forcelink.mobile.service.impl.ServerDataException;
import net.telvelin.forcelink.mobile.service.impl.UserAuthenticationException;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MenuEnum;
import net.telvelin.forcelink.service.rest.model.MobileManagerResource;
import net.telvelin.forcelink.service.rest.model.MobileManagerResources;
import net.telvelin.forcelink.service.rest.model.MobileManagerViewResponse;
import net.telvelin.forcelink.service.rest.model.MobileManagerWorkDoc;

public class ManagerWorkDocOptionsController extends AbstractMenuListController {
    /**
     * The tag is 23 characters long, which fits the tag length limit on older Android releases.
     */
    private static final String TAG = "ManagerWorkDocOptionsCo";
    /**
     * Each menu item pairs a distinct numeric id with a key and an icon; onSubmit identifies the
     * tapped item by comparing it to these constants with equals.
     */
    private static final MenuEnum viewDetails = new MenuEnum(0, "viewDetails",
            R.drawable.workorderdetails);
    private static final MenuEnum workNotes = new MenuEnum(1, "workNotes",
            R.drawable.addworknote);
    private static final MenuEnum assignWork = new MenuEnum(2, "assignWork",
            R.drawable.assign_work);
    private static final MenuEnum chat = new MenuEnum(3, "chat",
            R.drawable.chat);
    private static final MenuEnum createWorkOrderForWorkRequest = new MenuEnum(4, "createWorkOrderForWorkRequest",
            R.drawable.work_order);

    /**
     * The document this screen acts on. It comes from the launching intent and is replaced when a
     * child screen returns an updated copy.
     */
    private MobileManagerWorkDoc workDoc;

    @Override
    public void initialize(Bundle savedInstanceState) {
        // Callers must launch this screen with a "workDoc" extra, because the lines below
        // dereference workDoc without a null check.
        if (getIntent().getExtras() != null) {
            workDoc = (MobileManagerWorkDoc) getIntent().getSerializableExtra("workDoc");
        }
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle", workDoc.getCode()));

        // Each entry gets the long title for the document's type as its label argument, so the
        // same menu reads correctly for every doc type.
        addMenu(viewDetails, new String[]{MobileWorkDoc.getCurrentLongTitle(workDoc.getDocTypeId())});
        // The note count is passed as extra text for the entry. It is taken when the menu is built
        // and refreshed only when the screen is restarted.
        addMenu(workNotes,
                new String[]{MobileWorkDoc.getCurrentLongTitle(workDoc.getDocTypeId())}, String.valueOf(workDoc.getNotes().size()));
        // Assign work is offered only when the label "<model class name>.assignWork" for this doc
        // type is not blank. The model class name is looked up by doc type id, so a blank label
        // hides the option for that type.
        if (!isLabelBlank(MobileWorkDoc.modelClassName[workDoc.getDocTypeId()] + ".assignWork")) {
            addMenu(assignWork, new String[]{MobileWorkDoc.getCurrentLongTitle(workDoc.getDocTypeId())},
                    String.valueOf(workDoc.getAllocatedResources().size()));
        }

        // Only a work request that is not yet grouped to a work order gets the create-work-order
        // option.
        if (workDoc.getDocTypeId() == MobileWorkDoc.DOCTYPE_WORK_REQUEST && !workDoc.isGroupedToWorkOrder()) {
            addMenu(createWorkOrderForWorkRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSubmit(Menu menu) {
        MenuEnum item = menu.getMenuEnum();
        // Details and notes are started for a result so that onActivityResult can pick up edits
        // made there. Both branches return early.
        if (item.equals(viewDetails)) {
            Intent intent = new Intent(this, ManagerWorkDocDetailsController.class);
            intent.putExtra("workDoc", workDoc);
            startActivityForResult(intent, 0);
            return;
        }
        if (item.equals(workNotes)) {
            Intent intent = new Intent(this, ManagerWorkDocNotesController.class);
            intent.putExtra("workDoc", workDoc);
            startActivityForResult(intent, 0);
            return;
        }
        if (item.equals(chat)) {
            applicationManager.currentDocType = MobileWorkDoc.DOCTYPE_WORKORDER;
            Intent intent = new Intent(this, ChatController.class);
            intent.putExtra("id", workDoc.getId());
            startActivity(intent);
        }
        if (item.equals(assignWork)) {
            // The dialog needs the full resource list, so it is built in assignWork only after the
            // background fetch finishes.
            new AssignWork(this).execute();
        }
        if (item.equals(createWorkOrderForWorkRequest)) {
            // A preview call runs first to decide whether grouping can be offered before anything
            // is created.
            new CreateWorkOrderForWorkRequestPreview(this, workDoc.getId()).execute();
        }
    }

    /**
     * The one-element array lets the anonymous listeners share and update the current choice,
     * since a captured local must be final.
     */
    public void showWorkOrdersToGroupTo(final MobileManagerViewResponse response) {
        final MobileManagerWorkDoc[] selectedWorkOrder = new MobileManagerWorkDoc[1];
        selectedWorkOrder[0] = null;
        // Each entry's index matches its index in response.getWorkDocs(), which the item listener
        // uses to map a tap back to its work doc.
        final String[] entries = new String[response.getWorkDocs().size()];
        int i = 0;
        for (MobileManagerWorkDoc e : response.getWorkDocs()) {
            entries[i] = e.getListText();
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Group to existing work order")
                .setSingleChoiceItems(entries, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedWorkOrder[0] = response.getWorkDocs().get(which);
                            }
                        })
                .setPositiveButton("Group selected",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Pressing the button with no row chosen only shows a toast;
                                // grouping starts only when a work order is selected.
                                if (selectedWorkOrder[0] == null) {
                                    Toast.makeText(getApplicationContext(), "Please select a work order to group to", Toast.LENGTH_SHORT).show();
                                } else {
                                    managerGroupWorkRequestToWorkOrder(workDoc.getId(), selectedWorkOrder[0].getId());
                                }
                            }
                        })
                .setNeutralButton("Create new",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "Create new" skips grouping and creates a new work order for
                                // this request.
                                managerCreateWorkOrderForWorkRequest(workDoc.getId());
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The server's list is modified in place: any allocated resource it lacks is added, using
     * equals to compare. For example, server [B, C] and allocated [A, C] give [B, C, A].
     */
    private void assignWork(List<MobileManagerResource> resources) {
        for (MobileManagerResource resource : workDoc.getAllocatedResources()) {
            if (!resources.contains(resource)) {
                resources.add(resource);
            }
        }
        // Sorting happens before the flags and labels are built, so index i refers to the same
        // resource in resources, selected and entries; the example becomes [A, B, C] with flags
        // [true, false, true].
        Collections.sort(resources, (resource1, resource2) -> resource1.getDescription().compareTo(resource2.getDescription()));
        final boolean[] selected = new boolean[resources.size()];
        int i = 0;
        for (MobileManagerResource resource : resources) {
            selected[i] = workDoc.getAllocatedResources().contains(resource);
            i++;
        }
        final String[] entries = new String[resources.size()];
        i = 0;
        for (MobileManagerResource resource : resources) {
            entries[i] = resource.getDescription();
            i++;
        }
        // The checkbox listener writes into the same selected array that the submit button later
        // passes on, so the dialog's ticks reach doAssignWork directly.
        alert = new AlertDialog.Builder(this).setTitle(getLabel("assignWorkTitle"))
                .setMultiChoiceItems(entries, selected, (dialog, whichButton, isChecked) -> selected[whichButton] = isChecked)
                .setPositiveButton(Labels.get("SUBMIT"), (dialog, whichButton) -> doAssignWork(resources, selected))
                .setNegativeButton(Labels.get("CANCEL"), (dialog, whichButton) -> dialog.dismiss()).create();
        // If the dialog has no window, the NullPointerException is logged and the dialog is shown
        // without the enter animation.
        try {
            alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
        } catch (NullPointerException e) {
            Log.e(TAG, "showAlert: ", e);
        }
        alert.show();
    }

    /**
     * Relies on resources and selected sharing indexes, as built in assignWork. Every checked row
     * is sent, including rows that were already allocated, so with [A, B, C] and [true, false,
     * true] the ids of A and C are sent.
     */
    protected void doAssignWork(List<MobileManagerResource> resources, boolean[] selected) {
        List<Long> assignedResourceIds = new ArrayList<>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                assignedResourceIds.add(resources.get(i).getId());
            }
        }
        new ManagerAssignWork(this, workDoc, assignedResourceIds).execute();
    }

    // Reopens this screen with the updated work doc returned by a child screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result that carries a non-null "workDoc" restarts the screen, and the restart
        // rebuilds the counts and options from the updated document. Any other result leaves the
        // current menu unchanged.
        if (data != null && data.getExtras() != null && data.getExtras()
                .getSerializable("workDoc") != null) {
            workDoc = (MobileManagerWorkDoc) data.getExtras().getSerializable("workDoc");
            Intent intent = new Intent(this, ManagerWorkDocOptionsController.class);
            intent.putExtra("workDoc", workDoc);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Called both from the dialog's "Create new" button and from the preview task when there is
     * nothing to group to.
     */
    private void managerCreateWorkOrderForWorkRequest(long workRequestId) {
        new ManagerCreateWorkOrderForWorkRequest(this, workRequestId).execute();
    }

    /**
     * Sends the full list of chosen resource ids for this doc type and id. The server's updated
     * work doc then replaces the current screen.
     */
    private static class ManagerAssignWork extends AsyncTask<Void, Void, MobileManagerWorkDoc> {
        WeakReference<ManagerWorkDocOptionsController> controller;
        MobileManagerWorkDoc workDoc;
        List<Long> assignedResourceIds;

        public ManagerAssignWork(ManagerWorkDocOptionsController controller, MobileManagerWorkDoc workDoc, List<Long> assignedResourceIds) {
            this.controller = new WeakReference<>(controller);
            this.workDoc = workDoc;
            this.assignedResourceIds = assignedResourceIds;
        }

        @Override
        protected void onPreExecute() {
            controller.get().loading();
        }

        @Override
        protected MobileManagerWorkDoc doInBackground(Void... params) {
            try {
                return controller.get().getApplicationManager().getMobileService().assignResourcesToWorkDoc(workDoc.getDocTypeId(), workDoc.getId(), assignedResourceIds);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(MobileManagerWorkDoc workDoc) {
            controller.get().ready();
            // A null here covers both a failed call and a null reply from the service.
            if (workDoc == null) {
                controller.get().showAlert("Unable to allocate resources");
            } else {
                // A fresh instance replaces this one so that the menu, including the
                // allocated-resource count, is rebuilt from the returned document.
                Intent intent = new Intent(controller.get(), ManagerWorkDocOptionsController.class);
                intent.putExtra("workDoc", workDoc);
                controller.get().startActivity(intent);
                controller.get().finish();
            }
        }
    }

    /**
     * Loads the resources a manager can assign to work, then hands them to assignWork to build the
     * dialog.
     */
    private static class AssignWork extends AsyncTask<Void, Void, MobileManagerResources> {
        WeakReference<ManagerWorkDocOptionsController> controller;

        public AssignWork(ManagerWorkDocOptionsController controller) {
            this.controller = new WeakReference<>(controller);
        }

        @Override
        protected void onPreExecute() {
            controller.get().loading();
        }

        @Override
        protected MobileManagerResources doInBackground(Void... params) {
            try {
                // Only the three service exceptions below are caught; each yields null.
                return controller.get().getApplicationManager().getMobileService().getManagerResources();
            } catch (CommunicationsException e) {
                e.printStackTrace();
            } catch (UserAuthenticationException e) {
                e.printStackTrace();
            } catch (ServerDataException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(MobileManagerResources resources) {
            controller.get().ready();
            // A null result closes the loading state without showing any dialog or message.
            if (resources != null) {
                controller.get().assignWork(resources.getResources());
            }
        }
    }

    /**
     * Asks the server which existing work orders this request could be grouped to.
     */
    private static class CreateWorkOrderForWorkRequestPreview extends AsyncTask<Void, Void, MobileManagerViewResponse> {
        private WeakReference<ManagerWorkDocOptionsController> controller;
        long workRequestId;

        public CreateWorkOrderForWorkRequestPreview(ManagerWorkDocOptionsController controller, long workRequestId) {
            this.controller = new WeakReference<>(controller);
            this.workRequestId = workRequestId;
        }

        @Override
        protected void onPreExecute() {
            controller.get().loading();
        }

        @Override
        protected MobileManagerViewResponse doInBackground(Void... params) {
            try {
                return controller.get().getApplicationManager().getMobileService().managerCreateWorkOrderForWorkRequestPreview(workRequestId);
            } catch (CommunicationsException e) {
                e.printStackTrace();
            } catch (UserAuthenticationException e) {
                e.printStackTrace();
            } catch (ServerDataException e) {
                e.printStackTrace();
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(MobileManagerViewResponse response) {
            controller.get().ready();
            Log.d(TAG, "response=" + response);
            if (response != null) {
                // An empty candidate list means there is nothing to group to, so creation starts
                // at once; otherwise the user chooses in the dialog. A null response only ends
                // loading.
                if (response.getWorkDocs().isEmpty()) {
                    controller.get().managerCreateWorkOrderForWorkRequest(workRequestId);
                } else {
                    controller.get().showWorkOrdersToGroupTo(response);
                }
            }
        }
    }

    /**
     * Creates a work order for the request and receives the new work order's id.
     */
    private static class ManagerCreateWorkOrderForWorkRequest extends AsyncTask<Void, Void, Long> {
        WeakReference<ManagerWorkDocOptionsController> controller;
        long workRequestId;

        public ManagerCreateWorkOrderForWorkRequest(ManagerWorkDocOptionsController controller, long workRequestId) {
            this.controller = new WeakReference<>(controller);
            this.workRequestId = workRequestId;
        }

        @Override
        protected void onPreExecute() {
            controller.get().loading();
        }

        @Override
        protected Long doInBackground(Void... params) {
            try {
                return controller.get().getApplicationManager().getMobileService().managerCreateWorkOrderForWorkRequest(workRequestId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long workOrderId) {
            controller.get().ready();
            if (workOrderId != null) {
                // The id alone cannot fill the menu, so the full work order is fetched before the
                // screen is reopened.
                new ManagerGoToWorkOrderOptions(controller.get(), workOrderId).execute();
            }
        }
    }

    /**
     * Called from the dialog's "Group selected" button with the request id and the chosen work
     * order's id.
     */
    public void managerGroupWorkRequestToWorkOrder(long workRequestId, long workOrderId) {
        new ManagerGroupWorkRequestToWorkOrder(this, workRequestId, workOrderId).execute();
    }

    /**
     * Any exception from the grouping call yields false and the "Unable to group" alert. Only a
     * grouping that succeeded moves on to the target work order.
     */
    private static class ManagerGroupWorkRequestToWorkOrder extends AsyncTask<Void, Void, Boolean> {
        WeakReference<ManagerWorkDocOptionsController> controller;
        long workRequestId;
        long workOrderId;

        public ManagerGroupWorkRequestToWorkOrder(ManagerWorkDocOptionsController controller, long workRequestId,
                                                  long workOrderId) {
            this.controller = new WeakReference<>(controller);
            this.workRequestId = workRequestId;
            this.workOrderId = workOrderId;
        }

        @Override
        protected void onPreExecute() {
            controller.get().loading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The call's return value is not used; finishing the call without an exception is
                // what counts as success.
                controller.get().getApplicationManager().getMobileService().managerGroupWorkRequestToWorkOrder(workRequestId, workOrderId);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean grouped) {
            controller.get().ready();
            if (grouped) {
                // On success the screen moves to the work order the request was grouped into, not
                // to the request itself.
                new ManagerGoToWorkOrderOptions(controller.get(), workOrderId).execute();
            } else {
                controller.get().showAlert("Unable to group the work request to the work order");
            }
        }
    }

    /**
     * Fetches a work order by id as DOCTYPE_WORKORDER and replaces the current screen with an
     * options screen for that work order.
     */
    private static class ManagerGoToWorkOrderOptions extends AsyncTask<Void, Void, MobileManagerWorkDoc> {
        WeakReference<ManagerWorkDocOptionsController> controller;
        private final long workOrderId;

        public ManagerGoToWorkOrderOptions(ManagerWorkDocOptionsController controller, long workOrderId) {
            this.controller = new WeakReference<>(controller);
            this.workOrderId = workOrderId;
        }

        @Override
        protected void onPreExecute() {
            controller.get().loading();
        }

        @Override
        protected MobileManagerWorkDoc doInBackground(Void... params) {
            try {
                return controller.get().getApplicationManager().getMobileService().getManagerWorkDoc(MobileWorkDoc.DOCTYPE_WORKORDER, workOrderId);
            } catch (Exception e) {
                // Failures are logged only at debug level and give null, which leaves the current
                // screen in place without an alert.
                Log.d(TAG, "error in getManagerWorkDoc", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(MobileManagerWorkDoc result) {
            controller.get().ready();
            Log.d(TAG, "workDoc=" + result);
            if (result != null) {
                // As elsewhere, a new instance is started and this one finished, so the back stack
                // holds a single options screen.
                Intent intent = new Intent(controller.get(), ManagerWorkDocOptionsController.class);
                intent.putExtra("workDoc", result);
                controller.get().startActivity(intent);
                controller.get().finish();
            }
        }
    }
}
