package com.milalio.app.person.bluetoothdialog;

/**
 * Default callbacks that do nothing; subclasses override the cases they handle.
 */
public class SearchDialogCallBack {
    public SearchDialogCallBack(){
    }

    // search device success
    public void Success(){

    }

    // search device cancel
    public void Cancel(){

    }
}
