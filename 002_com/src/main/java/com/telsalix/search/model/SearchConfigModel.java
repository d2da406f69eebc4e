/*
 * Builds the settings view shown to users by reading localized group names and sorting them, then
 * attaching every configuration key to its group as a SearchProperty. Each property gets its type
 * from the ConfigType bundle and a title and help text from the locale's bundles. Any key lacking
 * a bundle entry or a known group aborts construction with an exception.
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.GroupKey;
import com.telsalix.search.exception.HSModelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchConfigModel extends DefaultModel {

    private final static Logger LOGGER = LoggerFactory.getLogger(SearchConfigModel.class);

    private List<GroupKey> groups;

    public   SearchConfigModel(PropertiesConfiguration config, Locale locale) throws IOException, HSModelException, ConfigurationException {
        this.groups = new ArrayList<>();

        LOGGER.info("Getting translated properties...");
        // ConfigType is loaded without the locale because types do not vary by language.
        ResourceBundle propertyTypes = ResourceBundle.getBundle("ConfigType");
        ResourceBundle helpResourceBundle = ResourceBundle.getBundle("ConfigHelp", locale);
        ResourceBundle titleResourceBundle = ResourceBundle.getBundle("ConfigTitle", locale);
        ResourceBundle groupResourceBundle = ResourceBundle.getBundle("ConfigGroup", locale);

        for (String group : groupResourceBundle.keySet()) {
            String groupValue = groupResourceBundle.getString(group);
            GroupKey key = new GroupKey(group, groupValue);
            groups.add(key);
        }
        // Groups are sorted before properties are attached, so each group's position is fixed by
        // GroupKey ordering.
        groups.sort(GroupKey::compareTo);

        Iterator<String> keys = config.getKeys();

        while(keys.hasNext()) {
            String key = keys.next();
            String value = config.getString(key);
            // getString throws if the key has no type entry, and valueOf throws if the name is not
            // a TYPE constant, so one unlisted key stops the whole build.
            SearchProperty.TYPE type = SearchProperty.TYPE.valueOf(propertyTypes.getString(key));
            SearchProperty searchProperty = new SearchProperty(key, value, type);
            String group = searchProperty.getGroup();
            int index = groups.indexOf(GroupKey.getById(group));

            // A negative index means the property's group is not among the bundle's groups.
            if (index < 0) {
                throw new HSModelException("Unknown group: " + group);
            }

            searchProperty.setTitle(titleResourceBundle.getString(key));
            searchProperty.setHelp(helpResourceBundle.getString(key));

            GroupKey groupKey = groups.get(index);
            groupKey.addProperty(searchProperty);
        }
    }
}
