/*
 * Stand-in for the Google Drive API's entry point: d the API, b and c its scopes (file and app
 * folder), e the DriveApi that keeps the files in a folder on this machine.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public class Drive {

    public static final Api d = new Api();
    public static final Scope b = new Scope();
    public static final Scope c = new Scope();
    public static final DriveApi e = new DriveApi();
}
