package com.telsalix.search.controller;

import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.mapping.FieldType;

import io.javalin.openapi.OpenApiExample;

import org.apache.commons.lang3.StringUtils;

/**
 * One sort item of a {@link RawSearchFilter}: the field, its order and the type to assume where the field is unmapped.
 */
public class SortOrderInfo {

    private String field;
    /**
     * Unset fields keep these defaults, so a sort item without "order" sorts ascending.
     */
    private String order = "asc";
    private String unmappedType = "";

    @OpenApiExample("E.g. rev")
    public String getField() {
        return field;
    }

    @OpenApiExample("asc or desc")
    public SortOrder getOrder() {
        // Anything other than "desc", in any case, including a misspelling, sorts ascending.
        return "desc".equalsIgnoreCase(order) ? SortOrder.Desc : SortOrder.Asc;
    }

    /**
     * The unmapped type as a {@link FieldType} constant name (e.g. "long" gives "Long"), or "" when not set.
     *
     * @return the FieldType name
     */
    @OpenApiExample("Optional. E.g. long")
    public String getUnmappedType() {
        if (StringUtils.isEmpty(unmappedType)) {
            return "";
        }
        for (final FieldType type : FieldType.values()) {
            // Matches the JSON name in any case, or the constant name exactly. For example, "long"
            // and "Long" both give "Long".
            if (type.jsonValue().equalsIgnoreCase(unmappedType) || type.name().equals(unmappedType)) {
                return type.name();
            }
        }
        // An unknown type is returned unchanged, not mapped to a FieldType name.
        return unmappedType;
    }
}
