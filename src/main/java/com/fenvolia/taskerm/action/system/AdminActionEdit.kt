/*
 * Drives the edit screen of a device-admin action: it decides which argument slots the chosen
 * AdminAction uses, and turns clicks on hidden slots 3, 5 and 6 into dialogs. Results are written
 * back with dispatchTextValue. Slot 3 gets a method picked from loaded documentation, plus one
 * value per parameter, stored as FunctionArgs text. Slot 5 gets the chosen user restriction keys
 * joined by newlines, and slot 6 starts a permission request. Both picker flows run inside
 * runInBackground blocks and wait on each dialog with blockingGet, so their steps happen strictly
 * in order.
 */
package com.fenvolia.taskerm.action.system

import com.fenvolia.taskerm.function.FunctionArgs
import com.fenvolia.taskerm.helper.ArgsEditHelper
import com.fenvolia.taskerm.helper.actions.ActionArgs
import com.fenvolia.taskerm.helper.actions.ActionEditHelper
import com.fenvolia.taskerm.helper.requestPermissionFor
import com.fenvolia.taskerm.util.PermissionRequest
import com.fenvolia.taskerm.util.CollectionUtil
import com.fenvolia.taskerm.util.isNotNullOrEmpty
import com.fenvolia.taskerm.util.toReadableName
import com.fenvolia.taskerm.dialog.DialogFactory
import com.fenvolia.taskerm.dialog.DialogItem
import com.fenvolia.taskerm.dialog.DialogLauncher
import com.fenvolia.taskerm.dialog.ListPickerDialog
import com.fenvolia.taskerm.dialog.MultiChoiceListPickerDialog
import com.fenvolia.taskerm.dialog.TaskerProgressDialog
import com.fenvolia.taskerm.apidocs.ClassDocs
import com.fenvolia.taskerm.devicepolicy.PolicyAction
import com.fenvolia.taskerm.rx.runInBackground
import com.fenvolia.taskerm.rx.showAlertDialogForResult
import net.ixletro.android.taskerm.ActionEdit
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.R

class AdminActionEdit(actionEdit: ActionEdit, actionBase: DeviceAdminAction) :
    ActionEditHelper<AdminActionConfig>(actionEdit, actionBase) {

    /**
     * Slots 0 and 1 always count as used. Any other slot is unused only when the selected
     * AdminAction leaves it out of its args, and with no action chosen every slot counts as used.
     */
    override fun isArgUnused(i: Int): Boolean {
        return when (i) {
            1 -> false
            0 -> false
            else -> {
                val argsOfAction = input.action?.args ?: return false
                !argsOfAction.contains(i)
            }
        }
    }

    /**
     * Slots 3, 5 and 6 are hidden from direct input and are filled only through the dialogs that
     * handleResult opens.
     */
    override fun isArgHidden(i: Int) = CollectionUtil.isOneOf(
        i,
        3,
        5,
        6
    )

    override fun populateArgs(first: Int, last: Int) {
        // Refreshes every index listed by any AdminAction value, ignoring the first and last
        // bounds passed in.
        refreshArgs(*AdminAction.values().flatMap { it.args.toList() }.toTypedArray().toIntArray())
        // The warning tip appears only when the chosen action is ClearDeviceOwner.
        if (input.action == AdminAction.ClearDeviceOwner) showTip(R.string.tip_clear_device_owner)
    }

    override fun configure(configurable: Action) {
        super.configure(configurable)
        showTip(R.string.tip_please_make_sure_you_want_this_owner_only_way_back_factory_reset)
    }

    override fun handleResult(
        args: ActionArgs<Action>,
        helperActivityActionEdit: ArgsEditHelper<*, *, *, *, *>,
        input: AdminActionConfig
    ) {
        // Indexes match the hidden args: 3 picks a method, 5 picks user restrictions, 6 requests
        // permission.
        when (args.argIndex) {
            3 -> showAdminActions()
            5 -> showUserRestrictions()
            6 -> requestPermission(helperActivityActionEdit)
        }
    }

    /**
     * Index 6 is the same slot that handleResult routes here.
     */
    private fun requestPermission(helper: ArgsEditHelper<*, *, *, *, *>) =
        requestPermissionFor(
            PermissionRequest.permissionsFor(context),
            R.string.dt_permission,
            6,
            helper
        )

    private fun showAdminActions() {
        val loading =
            TaskerProgressDialog.create(
                context,
                R.string.getting_available_actions
            )
        runInBackground {
            try {
                val docs = getAdminActionMethods().blockingGet()
                // Only methods that PolicyAction accepts by methodName are offered, so the picker
                // can list fewer entries than the docs hold.
                val supportedDocs = docs.filter { PolicyAction.isSupported(it.methodName) }
                // Closed before the picker opens; the finally block dismisses it again, so it also
                // goes away when loading throws.
                loading.dismiss()
                val result = DialogLauncher.launch(
                    ListPickerDialog(
                        context = context,
                        title = "Admin Actions",
                        preElements = supportedDocs,
                        showSearchInput = true,
                        elementToDialogItem = { doc ->
                            DialogItem(
                                text = doc.name
                            )
                        },
                        helpTipResId = R.string.tip_admin_action_long_click_info,
                        itemLongClickListener = { method ->
                            val builder = StringBuilder(method.description)
                            // appends a titled list of params, skipped when there are none
                            val appendParams = { title: String, params: ClassDocs.MethodDoc.Params? ->
                                val list = params?.list
                                if (!list.isNullOrEmpty()) {
                                    // Each section starts after a blank line with a "Title:"
                                    // header, then lists one param per line, as "param -
                                    // description" when a description exists and the bare param
                                    // otherwise.
                                    builder.append("\n\n")
                                    builder.append("$title:")
                                    builder.append("\n")
                                    builder.append(
                                        list.joinToString("\n") { arg: ClassDocs.MethodDoc.Param ->
                                            if (arg.description.isNotNullOrEmpty()) "$arg - ${arg.description}" else "$arg"
                                        }
                                    )
                                }
                            }
                            appendParams("Parameters", method.params)
                            val returns = method.returnValue
                            val returnParams = if (returns != null) {
                                // The single return value is wrapped in a one-item Params so
                                // appendParams renders it under "Returns" the same way as
                                // parameters.
                                ClassDocs.MethodDoc.Params().apply { add(returns) }
                            } else {
                                // A null here makes appendParams skip the Returns section
                                // entirely.
                                null
                            }
                            appendParams("Returns", returnParams)
                            DialogFactory.createTextDialog(
                                context,
                                method.name,
                                builder.toString()
                            ).subscribeInActionEdit()
                        }
                    )
                ).blockingGet().selectedItem
                // A null selectedItem leaves slot 3 untouched and asks for no parameters.
                if (result != null) {
                    val dialogStrings = mutableListOf<String>()
                    for ((pos, p) in result.params.list.withIndex()) {
                        // Parameters are asked for one at a time in declaration order, so
                        // dialogStrings lines up by position with result.params.list.
                        val argText = DialogFactory.askParameterValue(
                            p.type,
                            context,
                            result.methodName,
                            pos,
                            p.description,
                            p.name
                        )
                        // Array and List parameters get their text wrapped in brackets, so an
                        // entry of a,b is stored as [a,b]; other types keep the text as entered.
                        val paramText = if (p.type.isArray || p.type == List::class.java) {
                            "[$argText]"
                        } else {
                            argText
                        }
                        dialogStrings.add(paramText)
                    }
                    val functionArgs = FunctionArgs(
                        result.methodName,
                        null,
                        dialogStrings.toTypedArray()
                    )
                    // Slot 3 receives the string form of FunctionArgs, built from the method name,
                    // a null second argument and the collected values.
                    dispatchTextValue(3, "$functionArgs")
                }

            } catch (e: Throwable) {
                // Any Throwable, whether from loading the docs, a dialog or a parameter prompt, is
                // shown as an alert and doesn't escape the background block.
                context.showAlertDialogForResult(e)
            } finally {
                loading.dismiss()
            }
        }
    }

    override fun isInlineEditable(): Boolean {
        return false
    }

    private fun showUserRestrictions() {
        // These raw keys are both the choices offered and the values stored in slot 5; only their
        // labels are reworded.
        val choices = listOf(
            "allow_parent_profile_app_linking",
            "disallow_camera_toggle",
            "disallow_config_default_apps",
            "disallow_config_private_dns",
            "disallow_microphone_toggle",
            "ensure_verify_apps",
            "no_add_clone_profile",
            "no_add_managed_profile",
            "no_add_private_profile",
            "no_add_user",
            "no_add_wifi_config",
            "no_adjust_volume",
            "no_airplane_mode",
            "no_ambient_display",
            "no_assist_content",
            "no_autofill",
            "no_biometric",
            "no_bluetooth",
            "no_bluetooth_sharing",
            "no_camera",
            "no_cellular_2g",
            "no_change_near_field_communication_radio",
            "no_change_wifi_state",
            "no_config_bluetooth",
            "no_config_brightness",
            "no_config_cell_broadcasts",
            "no_config_credentials",
            "no_config_date_time",
            "no_config_locale",
            "no_config_location",
            "no_config_mobile_networks",
            "no_config_screen_timeout",
            "no_config_tethering",
            "no_config_vpn",
            "no_config_wifi",
            "no_content_capture",
            "no_content_suggestions",
            "no_control_apps",
            "no_create_windows",
            "no_cross_profile_copy_paste",
            "no_data_roaming",
            "no_debugging_features",
            "no_factory_reset",
            "no_fun",
            "no_grant_admin",
            "no_install_apps",
            "no_install_unknown_sources",
            "no_install_unknown_sources_globally",
            "no_modify_accounts",
            "no_near_field_communication_radio",
            "no_network_reset",
            "no_oem_unlock",
            "no_outgoing_beam",
            "no_outgoing_calls",
            "no_physical_media",
            "no_printing",
            "no_record_audio",
            "no_remove_managed_profile",
            "no_remove_user",
            "no_run_in_background",
            "no_safe_boot",
            "no_set_user_icon",
            "no_set_wallpaper",
            "no_share_location",
            "no_sharing_admin_configured_wifi",
            "no_sharing_into_profile",
            "no_sim_globally",
            "no_sms",
            "no_system_error_dialogs",
            "no_ultra_wideband_radio",
            "no_unified_password",
            "no_uninstall_apps",
            "no_unmute_device",
            "no_unmute_microphone",
            "no_usb_file_transfer",
            "no_user_switch",
            "no_wallpaper",
            "no_wifi_direct",
            "no_wifi_tethering",
            "restrictions_pending"
        )
        runInBackground {
            // The stored selection is read before the dialog opens so that keys already chosen are
            // flagged through each item's trailing value.
            val userRestrictions = input.userRestrictionsArray
            // Labels swap a leading "no_" for "disallow_" before toReadableName, so "no_camera" is
            // labelled from "disallow_camera" while the stored value stays "no_camera".
            val selected = DialogLauncher.launch(
                MultiChoiceListPickerDialog(
                    context,
                    CollectionUtil.getText(R.string.user_restrictions, context),
                    choices,
                    elementToDialogItem = {
                        DialogItem(
                            text = it.replace(Regex("^no_"), "disallow_").toReadableName(),
                            trailing = userRestrictions.contains(it)
                        )
                    },
                    showSearchInput = true
                )
            ).blockingGet().selectedItems
            // The selected keys go to slot 5 one per line, in the order selectedItems returns
            // them.
            dispatchTextValue(5, selected.joinToString("\n"))
        }
    }
}
