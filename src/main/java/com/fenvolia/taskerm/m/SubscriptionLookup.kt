/*
 * Turns active SIM subscriptions into text names and resolves those names back to a subscription,
 * an SmsManager or a call-capable PhoneAccountHandle. A name is the subscription's display name,
 * and when several subscriptions share it, a position after "=:=". getSubscriptionNames and
 * SubscriptionChoices build such names, and findSubscriptionInfo parses them back. Positions
 * follow the order of activeSubscriptionInfoList, so a saved name points at the same SIM only
 * while that order stays the same. On old API levels, empty names or no match, callers get the
 * default SmsManager or null.
 */
package com.fenvolia.taskerm.m

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.telecom.PhoneAccountHandle
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import com.fenvolia.oldtaskercompat.PhoneNumberProvider
import com.fenvolia.taskerm.util.AndroidUtil
import com.fenvolia.taskerm.util.AndroidVersions
import com.fenvolia.taskerm.util.PermissionRequest

class SubscriptionLookup {
	companion object {
		private fun getSubscriptionManager(context: Context) = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

		private fun getSubscriptionList(context: Context): List<SubscriptionInfo>? = getSubscriptionManager(context).activeSubscriptionInfoList

		/**
		 * Walks the call-capable accounts and returns the first one whose subscription ID equals
		 * info's. It returns null when info is null, either manager is unavailable, or nothing
		 * matches.
		 */
		private fun findPhoneAccountHandle(info: SubscriptionInfo?, context: Context): PhoneAccountHandle? {
			if (info == null) return null
			val telecomManager = AndroidUtil.getTelecomManager(context) ?: return null
			val telephonyManager = AndroidUtil.getTelephonyManager(context) ?: return null
			for (handle in telecomManager.callCapablePhoneAccounts) {
				val phoneAccount = telecomManager.getPhoneAccount(handle)
				val phoneAccountSubId = telephonyManager.getSubscriptionIdFromPhoneAccount(phoneAccount)
				if (phoneAccountSubId != null && phoneAccountSubId == info.subscriptionId) return handle
			}
			return null
		}

		// Names shared by several subscriptions carry a 1-based position after "=:="
		private fun findSubscriptionInfo(context: Context, name: String): SubscriptionInfo? {
			val subscriptions = getSubscriptionList(context) ?: return null
			val hasIndex = name.contains("=:=")
			val nameNoIndex = if (hasIndex) name.substringBefore("=:=") else name
			// Filtering keeps list order, so a position here counts duplicates in the same order
			// that getSubscriptionNames numbers them.
			val matching = subscriptions.filter { it.displayName == nameNoIndex }
			if (matching.isEmpty()) return null
			var index = 0
			if (hasIndex) {
				// For example, "SIM=:=2" gives index 1, the second "SIM". A suffix that is not a
				// number, or "=:=0", gives -1, and getOrNull then returns null instead of
				// throwing.
				index = name.substringAfter("=:=").toIntOrNull() ?: 0
				index--
			}
			return matching.getOrNull(index)
		}

		fun getSubscriptionInfo(context: Context, name: String?) = name?.let { findSubscriptionInfo(context, it) }

		@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
		fun getSubscriptionNames(context: Context): Array<String> {
			if (AndroidVersions.isBelowApi22) return arrayOf()
			// Subscriptions with a null display name are dropped and get no name.
			val names = getSubscriptionList(context)?.mapNotNull { it.displayName?.toString() }?.toTypedArray() ?: arrayOf()
			// For example, ["A","B","A"] groups into A:[A,A] and B:[B] and gives
			// ["A=:=1","A=:=2","B"]. Duplicates end up next to each other, in the order each name
			// first appears.
			return names
				.groupBy { it }
				.toList()
				.map { (name, sameNames) ->
					if (sameNames.size == 1) listOf(name) else sameNames.mapIndexed { index, sameName -> "$sameName=:=${index + 1}" }
				}
				.flatten()
				.toTypedArray()
		}

		private fun getDefaultSmsManager(): SmsManager = SmsManager.getDefault()

		@JvmStatic
		@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
		fun getSmsManager(context: Context, name: String?): SmsManager {
			if (AndroidVersions.isBelowApi22) return getDefaultSmsManager()
			if (name.isNullOrEmpty()) return getDefaultSmsManager()
			// If the name no longer resolves, for example because a SIM was removed, the default
			// manager is used rather than failing.
			val info = findSubscriptionInfo(context, name) ?: return getDefaultSmsManager()
			return SmsManager.getSmsManagerForSubscriptionId(info.subscriptionId) ?: getDefaultSmsManager()
		}

		@TargetApi(Build.VERSION_CODES.M)
		fun getPhoneAccountHandle(
			context: Context,
			name: String?
		): PhoneAccountHandle? {
			if (AndroidVersions.isBelowApi23) return null
			if (name.isNullOrEmpty()) return null
			val info = findSubscriptionInfo(context, name) ?: return null
			return findPhoneAccountHandle(info, context)
		}

		@JvmStatic
		fun Context.getPhoneNumber(): String = PhoneNumberProvider.getPhoneNumber(this)

		fun Context.hasPhonePermission(): Boolean {
			return PermissionRequest(
				this,
				131,
				if (AndroidVersions.isBelowApi26) Manifest.permission.READ_PHONE_STATE else Manifest.permission.READ_PHONE_NUMBERS
			).hasNoPermissionsToCheck()
		}

		@TargetApi(Build.VERSION_CODES.M)
		class SubscriptionChoices(private val context: Context) {
			private val validSubscriptions: List<SubscriptionInfo>
				get() {
					// The getter queries the system on every access. Entries with a null display
					// name are filtered out, which keeps the throw in subscriptionEntries from
					// being reached.
					return if (AndroidVersions.isBelowApi23) listOf() else (getSubscriptionList(
						context
					) ?: return listOf()).filter { it.displayName?.toString() != null }
				}

			private val subscriptionEntries: List<SubscriptionEntry>
				get() {
					return validSubscriptions.map { subscription ->
						SubscriptionEntry(
							subscription.subscriptionId,
							subscription.displayName?.toString()
								?: throw RuntimeException("Name can't be null here! Contact dev")
						)
					}
				}

			/**
			 * The index is 0-based and set only for names shared by more than one subscription.
			 * indexedName adds 1, which matches the format findSubscriptionInfo parses.
			 */
			val indexedSubscriptions: List<IndexedSubscription>
				get() {
					val entries = subscriptionEntries
					return entries
						.groupBy { it.nameNoIndex }
						.values.toList()
						.flatMap { subscriptionsWithSameName ->
							if (subscriptionsWithSameName.size == 1) {
								subscriptionsWithSameName.map {
									IndexedSubscription(it.subscriptionId, it.nameNoIndex, null)
								}
							} else {
								subscriptionsWithSameName.mapIndexed { index, entry -> IndexedSubscription(entry.subscriptionId, entry.nameNoIndex, index) }
							}
						}
				}

			/**
			 * Each call rebuilds the whole indexed list from a fresh system query.
			 */
			fun getSubscriptionById(id: Int) = indexedSubscriptions.find { it.subscriptionId == id }

			fun getDisplayName(id: Int) =
				getSubscriptionById(id)?.indexedName

			open class SubscriptionEntry(val subscriptionId: Int, val nameNoIndex: String)

			class IndexedSubscription(subscriptionId: Int, nameNoIndex: String, val index: Int?) : SubscriptionEntry(subscriptionId, nameNoIndex) {
				/**
				 * This is null below API 23. Otherwise it is the plain name for a unique
				 * subscription, or "name=:=position" for a shared one.
				 */
				val indexedName: String?
					get() =
						if (AndroidVersions.isBelowApi23)
							null
						else if (index == null)
							nameNoIndex
						else
							"$nameNoIndex=:=${index + 1}"
			}
		}
	}
}
