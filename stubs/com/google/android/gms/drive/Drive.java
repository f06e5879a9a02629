/*
 * Stand-in for the Google Drive API's entry point: API the API, SCOPE_FILE and SCOPE_APPFOLDER its
 * scopes (file and app folder), DriveApi the DriveApi that keeps the files in a folder on this machine.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public class Drive {

    public static final Api API = new Api();
    public static final Scope SCOPE_FILE = new Scope();
    public static final Scope SCOPE_APPFOLDER = new Scope();
    public static final DriveApi DriveApi = new DriveApi();
}
