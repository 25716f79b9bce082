package org.brineto.enerfy;

import java.util.ArrayList;
import java.util.List;

/**
 * A package of templates as the back end's appTemplates answer lists it.
 */
public class AppPackage {
    private int mPackageId;
    private List<AppTemplate> mTemplates = new ArrayList<AppTemplate>();

    public int getPackageId() {
        return mPackageId;
    }

    public void setPackageId(int packageId) {
        mPackageId = packageId;
    }

    public List<AppTemplate> getTemplates() {
        return mTemplates;
    }

    public void setTemplates(List<AppTemplate> templates) {
        mTemplates = templates;
    }
}
