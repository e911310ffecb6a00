/*
 * Plain mutable holder for four boolean options, each false until set, used to carry option values
 * into and out of the options dialog. There are no checks or links between fields: each getter
 * returns exactly what its setter last stored.
 */
package com.selsaria.atpexplore;

public class OptionsDlgItems {

    private boolean _showRoot = false;
    private boolean _showHidden = false;
    private boolean _useViewer = false;
    private boolean _useEditor = false;

    public OptionsDlgItems() {
    }

    public boolean getShowRoot() {
        return _showRoot;
    }

    public boolean getShowHidden() {
        return _showHidden;
    }

    public boolean getUseViewer() {
        return _useViewer;
    }

    public boolean getUseEditor() {
        return _useEditor;
    }

    public void setShowRoot(boolean showRoot) {
        _showRoot = showRoot;
    }

    public void setShowHidden(boolean showHidden) {
        _showHidden = showHidden;
    }

    public void setUseViewer(boolean useViewer) {
        _useViewer = useViewer;
    }

    public void setUseEditor(boolean useEditor) {
        _useEditor = useEditor;
    }
}
