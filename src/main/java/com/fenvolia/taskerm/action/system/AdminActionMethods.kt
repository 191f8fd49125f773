package com.fenvolia.taskerm.action.system

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import com.fenvolia.taskerm.apidocs.ClassDocs
import io.reactivex.Single

// DevicePolicyManager's methods with their docs; the admin component they take first is left out.
fun getAdminActionMethods(): Single<List<ClassDocs.MethodDoc>> =
    Single.fromCallable { ClassDocs.forClass(DevicePolicyManager::class.java, ComponentName::class.java) }
