/*
 * Translates connector settings into the Java Elasticsearch client's typed objects. It builds the
 * search request for a master query, rethrows client failures as ConnectorServerException, turns
 * JSON input into JsonData maps, and builds mapping properties from a type name plus a map of
 * native settings. The property builders share a type-name lookup filled once at class load, a set
 * of setting-key constants and two helpers that apply copy_to, similarity, ignore_above and meta.
 * Object, nested and geo_point properties come back wrapped in GraphDBPropertyWrapper together
 * with their sub-property map. addMutableProperties depends on that wrapping to tell entries it
 * must rebuild from entries it can copy as they are.
 */
package co.elastic.clients.json;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.ErrorCause;
import co.elastic.clients.elasticsearch._types.mapping.AggregateMetricDoubleProperty;
import co.elastic.clients.elasticsearch._types.mapping.BinaryProperty;
import co.elastic.clients.elasticsearch._types.mapping.BooleanProperty;
import co.elastic.clients.elasticsearch._types.mapping.ByteNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.CompletionProperty;
import co.elastic.clients.elasticsearch._types.mapping.CorePropertyBase;
import co.elastic.clients.elasticsearch._types.mapping.DateNanosProperty;
import co.elastic.clients.elasticsearch._types.mapping.DateProperty;
import co.elastic.clients.elasticsearch._types.mapping.DateRangeProperty;
import co.elastic.clients.elasticsearch._types.mapping.DenseVectorProperty;
import co.elastic.clients.elasticsearch._types.mapping.DenseVectorSimilarity;
import co.elastic.clients.elasticsearch._types.mapping.DoubleNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.DoubleRangeProperty;
import co.elastic.clients.elasticsearch._types.mapping.DynamicProperty;
import co.elastic.clients.elasticsearch._types.mapping.FieldAliasProperty;
import co.elastic.clients.elasticsearch._types.mapping.FlattenedProperty;
import co.elastic.clients.elasticsearch._types.mapping.FloatNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.FloatRangeProperty;
import co.elastic.clients.elasticsearch._types.mapping.GeoPointProperty;
import co.elastic.clients.elasticsearch._types.mapping.GeoShapeProperty;
import co.elastic.clients.elasticsearch._types.mapping.HalfFloatNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.HistogramProperty;
import co.elastic.clients.elasticsearch._types.mapping.IndexOptions;
import co.elastic.clients.elasticsearch._types.mapping.IntegerNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.IntegerRangeProperty;
import co.elastic.clients.elasticsearch._types.mapping.IpProperty;
import co.elastic.clients.elasticsearch._types.mapping.IpRangeProperty;
import co.elastic.clients.elasticsearch._types.mapping.JoinProperty;
import co.elastic.clients.elasticsearch._types.mapping.KeywordProperty;
import co.elastic.clients.elasticsearch._types.mapping.LongNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.LongRangeProperty;
import co.elastic.clients.elasticsearch._types.mapping.MatchOnlyTextProperty;
import co.elastic.clients.elasticsearch._types.mapping.Murmur3HashProperty;
import co.elastic.clients.elasticsearch._types.mapping.NestedProperty;
import co.elastic.clients.elasticsearch._types.mapping.ObjectProperty;
import co.elastic.clients.elasticsearch._types.mapping.PercolatorProperty;
import co.elastic.clients.elasticsearch._types.mapping.PointProperty;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch._types.mapping.PropertyBase;
import co.elastic.clients.elasticsearch._types.mapping.RankFeatureProperty;
import co.elastic.clients.elasticsearch._types.mapping.RankFeaturesProperty;
import co.elastic.clients.elasticsearch._types.mapping.ScaledFloatNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.SearchAsYouTypeProperty;
import co.elastic.clients.elasticsearch._types.mapping.ShapeProperty;
import co.elastic.clients.elasticsearch._types.mapping.ShortNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.TextIndexPrefixes;
import co.elastic.clients.elasticsearch._types.mapping.TextProperty;
import co.elastic.clients.elasticsearch._types.mapping.TokenCountProperty;
import co.elastic.clients.elasticsearch._types.mapping.UnsignedLongNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.VersionProperty;
import co.elastic.clients.elasticsearch._types.mapping.WildcardProperty;
import co.elastic.clients.elasticsearch._types.query_dsl.IdsQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;
import co.elastic.clients.elasticsearch.core.search.Highlight;
import co.elastic.clients.elasticsearch.core.search.HighlightField;
import co.elastic.clients.elasticsearch.core.search.InnerHits;
import co.elastic.clients.elasticsearch.core.search.SourceConfig;
import co.elastic.clients.elasticsearch.core.search.TrackHits;

import com.ontotext.trree.plugin.externalsync.SearchOptions;
import com.ontotext.trree.plugin.externalsync.api.ConnectorServerException;
import com.ontotext.trree.plugin.externalsync.impl.elasticsearch.util.GraphDBPropertyWrapper;
import com.ontotext.trree.plugin.externalsync.impl.elasticsearch.util.GraphDBSearchRequestBuilder;
import com.ontotext.trree.plugin.externalsync.iterators.master.MasterResultIterator;
import com.ontotext.trree.plugin.externalsync.util.EntitiesUtil;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util methods specific to the Java Elasticsearch client
 */
public class ElasticsearchUtil {
    /**
     * Used only when handleElasticsearchException cannot read the root cause out of an
     * Elasticsearch error response.
     */
    private static final Logger logger = LoggerFactory.getLogger(ElasticsearchUtil.class);

    /**
     * Maps each Property.Kind's JSON name (for example "text") to its enum constant, so
     * buildProperty can switch on a type string. It is written only in the static block and read
     * afterwards.
     */
    private static final Map<String, Property.Kind> PROPERTY_KIND_MAP = new HashMap<>();

    /**
     * Keys read from the nativeSettings maps. Each value is cast straight to Boolean, Integer,
     * String, List or Map where it is used, so a setting given with a different Java type fails
     * with ClassCastException.
     */
    private static final String COERCE = "coerce";
    private static final String COPY_TO = "copy_to";
    private static final String DOC_VALUES = "doc_values";
    private static final String EAGER_GLOBAL_ORDINALS = "eager_global_ordinals";
    private static final String ENABLED = "enabled";
    private static final String IGNORE_ABOVE = "ignore_above";
    private static final String IGNORE_MALFORMED = "ignore_malformed";
    private static final String INDEX_OPTIONS = "index_options";
    private static final String INDEX_PHRASES = "index_phrases";
    private static final String INDEX_PREFIXES = "index_prefixes";
    private static final String META = "meta";
    private static final String NORMALIZER = "normalizer";
    private static final String NORMS = "norms";
    private static final String POSITION_INCREMENT_GAP = "position_increment_gap";
    private static final String SEARCH_ANALYZER = "search_analyzer";
    private static final String SIMILARITY = "similarity";

    static {
        // Registers every constant the client defines, including _Custom. A type string that
        // matches none of them still falls back to _Custom in buildProperty.
        for (Property.Kind type : Property.Kind.values()) {
            PROPERTY_KIND_MAP.put(type.jsonValue(), type);
        }
    }

    /**
     * Only static methods are offered, so instances are never needed.
     */
    private ElasticsearchUtil() {
    }

    /**
     * Builds Elasticsearch's native {@link SearchRequest.Builder} that will be used for the master query.
     * Adds highlighting if snippets are requested by the user, uses the native query if one is given,
     * configures to fetch only document IDs, adds subject filter (if one is set)
     * and adds the "track_total_hits" option if requested.
     * @param indexName name of the Elasticsearch index
     * @param mri iterator that contains the query characteristics
     * @return {@link SearchRequest.Builder} containing the query that will be executed
     */
    public static SearchRequest.Builder searchBuilderWithCustomParameters(String indexName, MasterResultIterator mri) {
        // The GraphDB builder is returned as a SearchRequest.Builder, so callers can keep adding
        // options and build the request themselves.
        GraphDBSearchRequestBuilder searchBuilder = new GraphDBSearchRequestBuilder();
        searchBuilder.index(indexName);

        Query query;
        Highlight highlight = null;
        // Both flags start true and are cleared only when a native JSON query sets its own
        // post_filter or track_total_hits, so the user's value is kept instead of being
        // overwritten.
        boolean useSubjectFilter = true;
        boolean useMriTrackHits = true;
        SearchOptions searchOptions = mri.getSearchOptions();
        // The highlight is built before the query is chosen because the native-query branch may
        // need it to wrap the query through QueryHighlighter.
        if (mri.isSnippets()) {
            highlight = buildHighlight(searchOptions);
            searchBuilder.highlight(highlight);
        }
        String queryString = mri.getQueryString();
        // Null or empty input searches all documents. A string of only spaces is not empty here:
        // it is trimmed to "" and sent as a query_string query.
        if (queryString == null || queryString.isEmpty()) {
            query = QueryBuilders.matchAll().build()._toQuery();
        } else {
            queryString = queryString.trim();
            // Check if the user gave a native query
            if (queryString.startsWith("{")) {
                // The JSON is loaded into the shared builder, so every field it sets stays on the
                // returned request. The built copy is used only to read back what the JSON set.
                SearchRequest parsedRequest = searchBuilder.withJson(new StringReader(queryString)).build();
                useSubjectFilter = parsedRequest.postFilter() == null;
                useMriTrackHits = parsedRequest.trackTotalHits() == null;
                // Paging is moved out of the request and into the search options as strings. For
                // example, {"size":20,"from":40,...} sets limit "20" and offset "40", and the next
                // two lines then clear size and from on the request.
                if (parsedRequest.size() != null) {
                    searchOptions.setLimit(parsedRequest.size().toString());
                }
                if (parsedRequest.from() != null) {
                    searchOptions.setOffset(parsedRequest.from().toString());
                }
                // Cleared even when the JSON set neither value, so the request never carries size
                // or from taken from the native query.
                searchBuilder.size(null);
                searchBuilder.from(null);
                // The query is wrapped with the highlight only when snippets were requested and no
                // nested inner_hits highlight is already present, which avoids two highlighters on
                // the same nested hits. hasNestedHighlighter returns true for a null query, so
                // JSON without a "query" key keeps the parsed (null) query.
                if (highlight != null && !hasNestedHighlighter(parsedRequest.query())) {
                    QueryHighlighter queryHighlighter = new QueryHighlighter(highlight);
                    query = queryHighlighter.withJson(queryString);
                } else {
                    query = parsedRequest.query();
                }
            } else {
                // Text that does not start with "{" is sent as an Elasticsearch query_string
                // query.
                query = QueryBuilders.queryString().query(queryString).build()._toQuery();
            }
        }
        searchBuilder.query(query);
        // We fetch only the document IDs from Elasticsearch and disable _source
        searchBuilder.source(new SourceConfig.Builder().fetch(false).build());
        // setSubjectFilter also checks whether a subject filter is set, so this adds nothing when
        // the iterator has none.
        if(useSubjectFilter) {
            setSubjectFilter(searchBuilder, mri);
        }
        // Total hits are tracked only when the iterator asks for it and the native JSON did not
        // set track_total_hits itself.
        if (mri.isTrackTotalHits() && useMriTrackHits) {
            searchBuilder.trackTotalHits(new TrackHits.Builder().enabled(true).build());
        }

        return searchBuilder;
    }

    /**
     * Never returns normally: every path ends in a ConnectorServerException that keeps e as its
     * cause. The generic return type lets a caller write "return
     * handleElasticsearchException(...)" inside a method of any return type.
     */
    public static <T> T handleElasticsearchException(String message, Exception e) {
        // Try to extract the root cause from Elasticsearch's error response
        String specificMessage = null;
        if (e instanceof ElasticsearchException) {
            try {
                ElasticsearchException elasticException = (ElasticsearchException) e;
                // Any failure while walking response, error and root cause (for example a missing
                // part) is caught and logged below, and the plain exception message is used
                // instead. Only the first root cause is reported.
                List<ErrorCause> rootCause = elasticException.response().error().rootCause();
                if (rootCause != null && !rootCause.isEmpty()) {
                    specificMessage = rootCause.get(0).toString();
                }
            } catch (Exception ex) {
                logger.error("Could not parse error response from ES due to: ", ex);
            }
        }
        // The fallback can itself be null, in which case the text reads "<message>: null".
        if (specificMessage == null) specificMessage = e.getMessage();

        throw new ConnectorServerException(message + ": " + specificMessage, e);
    }

    /**
     * Accepts null, a Map or a JSON object string and returns one JsonData per top-level key. A
     * null input returns an immutable empty map; the other inputs return a new HashMap.
     */
    public static Map<String, JsonData> parseJson(@Nullable Object json) {
        HashMap<String, JsonData> jsonDataMap = new HashMap<>();
        if (json instanceof Map) {
            // Each value's toString() must already be JSON text. A null value throws
            // NullPointerException, because toString() is called on it.
            for (Map.Entry<String, ?> entry : ((Map<String, ?>) json).entrySet()) {
                jsonDataMap.put(entry.getKey(), JsonData.fromJson(entry.getValue().toString()));
            }
        } else if (json instanceof String) {
            try {
                JSONParser parser = new JSONParser();
                // json-simple parses the text. If the top level is not an object, for example
                // "[1,2]", the result is an empty map rather than an error.
                Object parsedJson = parser.parse((String) json);
                if (parsedJson instanceof Map) {
                    for (Map.Entry<String, ?> entry : ((Map<String, ?>) parsedJson).entrySet()) {
                        // Each value is serialized back with JSONValue.toJSONString, so strings
                        // keep their quotes. For example, {"a":"x","b":2} yields a -> "x" as a
                        // JSON string and b -> 2 as a number.
                        jsonDataMap.put(entry.getKey(), JsonData.fromJson(JSONValue.toJSONString(entry.getValue())));
                    }
                }
            } catch (ParseException e) {
                // The ParseException is not attached as the cause, so only this fixed message
                // reaches the caller.
                throw new IllegalArgumentException("Not a valid JSON string");
            }
        } else if (json == null) {
            return Collections.emptyMap();
        } else {
            // Types other than Map, String and null are rejected. A JSON array given as a List
            // also ends here.
            throw new IllegalArgumentException("Not a JSON object");
        }

        return jsonDataMap;
    }

    public static String parseAsJson(JsonpSerializable value) {
        // Serializes the value through the client's JSON-P support using ToStringMapper into a
        // fresh StringBuilder and returns the resulting text.
        return JsonpUtils.toString(value, ToStringMapper.INSTANCE, new StringBuilder()).toString();
    }

    /**
     * Lists only items whose error is non-null, each tagged with its position in the response. For
     * example, a failure at position 3 adds a line such as "[3]: index [docs], type [index], id
     * [42], message [...]". If no item failed, only the header line is returned.
     */
    public static String buildFailureMessage(BulkResponse response) {
        List<BulkResponseItem> responses = response.items();
        StringBuilder sb = new StringBuilder();
        sb.append("failure in bulk execution:");
        for (int i = 0; i < responses.size(); i++) {
            BulkResponseItem item = responses.get(i);
            if (item.error() != null) {
                sb.append("\n[").append(i).append("]: index [").append(item.index()).append("], type ["
                        ).append(item.operationType()).append("], id [").append(item.id()).append("], message [").append(item.error()).append("]");
            }
        }
        return sb.toString();
    }

    // Copies the properties from source to destination, rebuilding nested, object and geopoint properties
    // that are not already wrapped so that their sub-properties are preserved.
    public static void addMutableProperties(
            Map<String, Property> source, Map<String, Property> destination) {
        // Entries are put in source order, and a key already present in destination is
        // overwritten. Properties that are not rebuilt are copied as the same Property object.
        for (Map.Entry<String, Property> entry : source.entrySet()) {
            Property prop = entry.getValue();
            // Entries that are already GraphDBPropertyWrapper instances are copied as they are.
            // Only unwrapped nested, object and geo_point properties are rebuilt, so that they
            // come out wrapped with their sub-property map.
            if ((prop.isNested() || prop.isObject() || prop.isGeoPoint()) && !(prop instanceof GraphDBPropertyWrapper)) {
                // The cast holds for all three kinds, because each of their variant classes has
                // PropertyBase as an ancestor, which also provides the properties() map read
                // below.
                PropertyBase base = (PropertyBase) prop._get();
                HashMap<String, Property> newMap = new HashMap<>();
                // Recurses once per level of nesting, so sub-properties nested at any depth are
                // rebuilt the same way before their parent is.
                addMutableProperties(base.properties(), newMap);
                if (prop.isNested()) {
                    destination.put(entry.getKey(), buildNestedProperty(newMap));
                } else if (prop.isObject()) {
                    destination.put(entry.getKey(), buildObjectProperty(newMap));
                } else {
                    // Geopoints are rebuilt without any settings
                    destination.put(entry.getKey(), buildGeopointProperty(newMap, null, Collections.emptyMap()));
                }
            } else {
                destination.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Builds an Elasticsearch native mapping property with a custom type. Expected to be used <b>ONLY</b> for building mapping objects - e.g.
     * root level properties or properties of properties of "object" or "nested" type. No native settings are applied.
     * @param type type of the property, e.g. "text", "nested", "object"
     * @param properties mapping of the properties of "nested", "object" or "geo" type. If specified, will set only the properties field in the
     *                   ES native mapping property object.
     * @return {@link Property} object for the type
     */
    public static Property buildProperty(String type, Map<String, Property> properties) {
        // For nested, object and geo_point the given map becomes the sub-properties; every other
        // type ignores it. With an empty settings map every setting read in buildProperty is null,
        // and index, store, format and analyzer stay unset.
        return buildProperty(type, false, null, null, null, null, properties, Collections.emptyMap());
    }

    /**
     * Constructs a mapping property of the given type, filled with the given native settings.
     * @param type property type
     * @param fielddata true if fielddata should be enabled for 'text' properties
     * @param index true if should be indexed
     * @param store true if field value should be stored in Lucene
     * @param format format for filling date properties
     * @param analyzer analyzer that will be used for properties that support one
     * @param nativeSettings additional Elasticsearch settings for the property
     * @return constructed property
     */
    public static Property buildProperty(String type, boolean fielddata, boolean index, boolean store, String format, String analyzer, Map<String, ?> nativeSettings) {
        // Because index and store are primitives here, they are always sent as explicit true or
        // false values. properties is null, so nested, object and geo_point types start with a new
        // empty sub-property map.
        return buildProperty(type, fielddata, index, store, format, analyzer, null, nativeSettings);
    }

    /**
     * Builds the property for the given type, applying the settings that the type supports.
     */
    private static Property buildProperty(String type, boolean fielddata, Boolean index, Boolean store, String format, String analyzer, Map<String, Property> properties, Map<String, ?> nativeSettings) {
        // A name with no matching kind, including a null type, becomes _Custom. _Custom has no
        // case below and ends in the default branch. For example, "foo" fails with "Unknown
        // property type foo".
        Property.Kind kind = PROPERTY_KIND_MAP.get(type);
        if (kind == null) kind = Property.Kind._Custom;

        switch (kind) {
            // Types that accept only ignore_above and meta read no other setting; index, store,
            // format and analyzer are ignored for them.
            case AggregateMetricDouble: {
                AggregateMetricDoubleProperty.Builder builder = new AggregateMetricDoubleProperty.Builder();
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            // Binary takes copy_to and doc_values but not index or store.
            case Binary: {
                BinaryProperty.Builder builder = new BinaryProperty.Builder();
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                // doc_values is set from the map even when absent; a null value simply leaves the
                // setting unset.
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Boolean: {
                BooleanProperty.Builder builder = new BooleanProperty.Builder().index(index).store(store);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Byte: {
                // Number types follow one pattern: index, store, coerce and ignore_malformed come
                // first, then the shared copy/similarity and ignore_above/meta helpers, then
                // doc_values.
                ByteNumberProperty.Builder builder = new ByteNumberProperty.Builder().index(index).store(store).
                        coerce((Boolean) nativeSettings.get(COERCE)).ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Completion: {
                // Completion uses the analyzer argument but ignores index and store.
                CompletionProperty.Builder builder = new CompletionProperty.Builder().analyzer(analyzer);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case DateNanos: {
                // The format argument is applied to both date and date_nanos, together with
                // ignore_malformed.
                DateNanosProperty.Builder builder = new DateNanosProperty.Builder().index(index).store(store).
                                format(format).ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Date: {
                DateProperty.Builder builder = new DateProperty.Builder().index(index).store(store).
                                format(format).ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case DateRange: {
                // Range types take coerce but not ignore_malformed; only the date range also takes
                // the format argument.
                DateRangeProperty.Builder builder = new DateRangeProperty.Builder().index(index).store(store).
                        coerce((Boolean) nativeSettings.get(COERCE)).format(format);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case DenseVector: {
                // similarity is parsed into the client's DenseVectorSimilarity enum only when
                // present. The copy/similarity helper is not called, so copy_to is ignored for
                // dense vectors.
                DenseVectorProperty.Builder builder = new DenseVectorProperty.Builder().index(index).
                        similarity(nativeSettings.get(SIMILARITY) == null ? null : DenseVectorSimilarity._DESERIALIZER.parse((String) nativeSettings.get(SIMILARITY)));
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Double: {
                DoubleNumberProperty.Builder builder = new DoubleNumberProperty.Builder().index(index).store(store).
                        ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED)).coerce((Boolean) nativeSettings.get(COERCE));
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case DoubleRange: {
                DoubleRangeProperty.Builder builder = new DoubleRangeProperty.Builder().index(index).store(store).
                        coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case DynamicType: {
                // The dynamic type reads the widest set of settings here, including format,
                // analyzer and eager_global_ordinals.
                DynamicProperty.Builder builder = new DynamicProperty.Builder().index(index).store(store).
                        ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED)).format(format)
                        .coerce((Boolean) nativeSettings.get(COERCE)).analyzer(analyzer);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                builder.eagerGlobalOrdinals((Boolean) nativeSettings.get(EAGER_GLOBAL_ORDINALS));
                return builder.build()._toProperty();
            }
            case Alias: {
                // An alias is built with only ignore_above and meta applied; no other setting or
                // argument is read.
                FieldAliasProperty.Builder builder = new FieldAliasProperty.Builder();
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Flattened: {
                // Flattened sets similarity directly as a plain string and does not call the
                // copy/similarity helper, so copy_to is ignored.
                FlattenedProperty.Builder builder = new FlattenedProperty.Builder().index(index).
                        docValues((Boolean) nativeSettings.get(DOC_VALUES)).similarity((String) nativeSettings.get(SIMILARITY)).
                        eagerGlobalOrdinals((Boolean) nativeSettings.get(EAGER_GLOBAL_ORDINALS));
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Float: {
                FloatNumberProperty.Builder builder = new FloatNumberProperty.Builder().ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED)).
                        index(index).coerce((Boolean) nativeSettings.get(COERCE)).store(store);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case FloatRange: {
                FloatRangeProperty.Builder builder = new FloatRangeProperty.Builder().index(index).store(store).
                        coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case GeoPoint: {
                // Geo points are built by the shared helper, which applies store,
                // ignore_malformed, copy_to, ignore_above, meta and doc_values and wraps the
                // result with its sub-properties.
                return buildGeopointProperty(properties, store, nativeSettings);
            }
            case GeoShape: {
                GeoShapeProperty.Builder builder = new GeoShapeProperty.Builder().ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED)).
                        coerce((Boolean) nativeSettings.get(COERCE)).store(store);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case HalfFloat: {
                HalfFloatNumberProperty.Builder builder = new HalfFloatNumberProperty.Builder().index(index).store(store).
                        ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED)).coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Histogram: {
                // Histogram applies only ignore_malformed, ignore_above and meta.
                HistogramProperty.Builder builder = new HistogramProperty.Builder().ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Integer: {
                IntegerNumberProperty.Builder builder = new IntegerNumberProperty.Builder().index(index).store(store).
                        ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED)).coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case IntegerRange: {
                IntegerRangeProperty.Builder builder = new IntegerRangeProperty.Builder().index(index).
                        coerce((Boolean) nativeSettings.get(COERCE)).store(store);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Ip: {
                IpProperty.Builder builder = new IpProperty.Builder().ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED)).
                        index(index).store(store);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case IpRange: {
                IpRangeProperty.Builder builder = new IpRangeProperty.Builder().index(index).
                        coerce((Boolean) nativeSettings.get(COERCE)).store(store);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Join: {
                // Join reads only eager_global_ordinals, plus ignore_above and meta.
                JoinProperty.Builder builder = new JoinProperty.Builder().eagerGlobalOrdinals((Boolean) nativeSettings.get(EAGER_GLOBAL_ORDINALS));
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Keyword: {
                KeywordProperty.Builder builder = new KeywordProperty.Builder().index(index).store(store);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                builder.eagerGlobalOrdinals((Boolean) nativeSettings.get(EAGER_GLOBAL_ORDINALS));
                // index_options is parsed only when present, because the client deserializer
                // expects a string such as "docs" or "freqs".
                if (nativeSettings.get(INDEX_OPTIONS) != null) {
                    builder.indexOptions(IndexOptions._DESERIALIZER.parse((String) nativeSettings.get(INDEX_OPTIONS)));
                }
                // normalizer and norms are applied as given, and a null value leaves them unset.
                builder.normalizer((String) nativeSettings.get(NORMALIZER));
                builder.norms((Boolean) nativeSettings.get(NORMS));
                return builder.build()._toProperty();
            }
            case Long: {
                LongNumberProperty.Builder builder = new LongNumberProperty.Builder().index(index).store(store).
                        ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED)).coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case LongRange: {
                LongRangeProperty.Builder builder = new LongRangeProperty.Builder().index(index).
                        coerce((Boolean) nativeSettings.get(COERCE)).store(store);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case MatchOnlyText: {
                // match_only_text handles copy_to inline, accepting a list or a single string, and
                // applies no other setting or argument.
                MatchOnlyTextProperty.Builder builder = new MatchOnlyTextProperty.Builder();
                Object copyTo = nativeSettings.get(COPY_TO);
                if (copyTo != null) {
                    if (copyTo instanceof List) {
                        builder.copyTo((List<String>) copyTo);
                    } else {
                        builder.copyTo((String) copyTo);
                    }
                }
                return builder.build()._toProperty();
            }
            case Murmur3: {
                Murmur3HashProperty.Builder builder = new Murmur3HashProperty.Builder().store(store);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Nested:
                // Nested ignores nativeSettings and only carries its sub-properties.
                return buildNestedProperty(properties);
            case Object:
                // Object reads only the "enabled" setting from nativeSettings.
                return buildObjectProperty(properties, nativeSettings);
            case Percolator: {
                PercolatorProperty.Builder builder = new PercolatorProperty.Builder();
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Point: {
                // Point takes store and ignore_malformed but not index.
                PointProperty.Builder builder = new PointProperty.Builder().ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED)).store(store);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case RankFeature: {
                RankFeatureProperty.Builder builder = new RankFeatureProperty.Builder();
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case RankFeatures: {
                RankFeaturesProperty.Builder builder = new RankFeaturesProperty.Builder();
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case ScaledFloat: {
                ScaledFloatNumberProperty.Builder builder = new ScaledFloatNumberProperty.Builder().index(index).store(store).
                        ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED)).coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                // scaling_factor is required for this type: a missing key throws
                // NullPointerException. Both number and string values are accepted through
                // toString(), so 100 and "100" each give 100.0.
                builder.scalingFactor(Double.valueOf(nativeSettings.get("scaling_factor").toString()));
                return builder.build()._toProperty();
            }
            case SearchAsYouType: {
                // Search-as-you-type does not set doc_values. Its similarity is applied by the
                // copy/similarity helper.
                SearchAsYouTypeProperty.Builder builder = new SearchAsYouTypeProperty.Builder().index(index).store(store).
                        analyzer(analyzer);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Shape: {
                ShapeProperty.Builder builder = new ShapeProperty.Builder().ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE)).store(store);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Short: {
                ShortNumberProperty.Builder builder = new ShortNumberProperty.Builder().index(index).store(store).
                        ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED)).coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Text: {
                TextProperty.Builder builder = new TextProperty.Builder().index(index).store(store).analyzer(analyzer);
                // fielddata is set only when true. Otherwise it is left unset rather than sent as
                // false.
                if (fielddata) builder.fielddata(true);

                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.indexPhrases((Boolean) nativeSettings.get(INDEX_PHRASES));
                Object prefixes = nativeSettings.get(INDEX_PREFIXES);
                if (prefixes != null) {
                    TextIndexPrefixes.Builder prefBuilder = new TextIndexPrefixes.Builder();
                    // index_prefixes must be a map whose min_chars and max_chars values are
                    // Integer objects. Each bound is set only when its key is present, so
                    // {"min_chars":2} sets only the minimum.
                    Map<String, Integer> prefMap = (Map<String, Integer>) prefixes;
                    if (prefMap.containsKey("max_chars")) {
                        prefBuilder.maxChars(prefMap.get("max_chars"));
                    }
                    if (prefMap.containsKey("min_chars")) {
                        prefBuilder.minChars(prefMap.get("min_chars"));
                    }
                    builder.indexPrefixes(prefBuilder.build());
                }
                builder.searchAnalyzer((String) nativeSettings.get(SEARCH_ANALYZER));
                // position_increment_gap must be an Integer instance, or the cast throws
                // ClassCastException.
                builder.positionIncrementGap((Integer) nativeSettings.get(POSITION_INCREMENT_GAP));
                builder.norms((Boolean) nativeSettings.get(NORMS));
                builder.eagerGlobalOrdinals((Boolean) nativeSettings.get(EAGER_GLOBAL_ORDINALS));
                // index_options is parsed the same way as for keyword, and only when present.
                if (nativeSettings.get(INDEX_OPTIONS) != null) {
                    builder.indexOptions(IndexOptions._DESERIALIZER.parse((String) nativeSettings.get(INDEX_OPTIONS)));
                }
                return builder.build()._toProperty();
            }
            case TokenCount: {
                // token_count uses the analyzer argument along with index, store and doc_values.
                TokenCountProperty.Builder builder = new TokenCountProperty.Builder().index(index).store(store).analyzer(analyzer);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case UnsignedLong: {
                UnsignedLongNumberProperty.Builder builder = new UnsignedLongNumberProperty.Builder().index(index).store(store).
                        ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED)).coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Version: {
                VersionProperty.Builder builder = new VersionProperty.Builder().store(store);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Wildcard: {
                // version and wildcard take store but not index.
                WildcardProperty.Builder builder = new WildcardProperty.Builder().store(store);
                addCopyAndSimilarityToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            default:
                // Reached by _Custom and by any kind without its own case above.
                throw new IllegalArgumentException("Unknown property type " + type);
        }

    }

    /**
     * Adds an ids post filter for the entity subject filter, if one is set
     */
    private static void setSubjectFilter(SearchRequest.Builder searchRequest,
                                         MasterResultIterator mri) {
        // Add the subject resource as a post filter, if present.
        if (mri.getEntitySubjectFilter() != 0L) {
            IdsQuery idsQuery = QueryBuilders.ids().values(EntitiesUtil.valueToString(mri.getEntities().get(mri.getEntitySubjectFilter()))).build();
            // As a post_filter, the ids query narrows the returned hits after the main query has
            // run.
            searchRequest.postFilter(idsQuery._toQuery());

        }
    }

    private static Highlight buildHighlight(SearchOptions searchOptions) {
        Highlight.Builder highlightBuilder = new Highlight.Builder();
        // Highlights every field ("*"), and matched fields are also "*".
        highlightBuilder.fields("*", new HighlightField.Builder().matchedFields("*").build());
        highlightBuilder.preTags(searchOptions.snippetPre);
        highlightBuilder.postTags(searchOptions.snippetPost);
        // A fragment size of zero or less leaves the Elasticsearch default in place.
        if (searchOptions.snippetSize > 0) {
            highlightBuilder.fragmentSize(searchOptions.snippetSize);
        }
        return highlightBuilder.build();
    }


    // In case the query is of "nested" type, check if the highlighter is not already there. We need to avoid duplicated highlighters.
    private static boolean hasNestedHighlighter(Query query){
        // Returning true for a null query makes the caller keep the parsed query unchanged instead
        // of wrapping it with a highlight.
        if(query == null)
            return true; // do not add a highlighter if no query has been built
        boolean result = false;

        // A nested query counts only if its inner_hits already carry a highlight. The nested
        // query's own inner query is not searched.
        if(query.isNested()) {
            InnerHits hits = query.nested().innerHits();
            if(hits != null){
                result = hits.highlight() != null;
            }
        } else if ( query.isBool()) {
            // Bool queries are searched recursively through should, then through must only when no
            // should clause matched. filter and must_not clauses are never inspected. For example,
            // bool.should[nested{inner_hits:{highlight}}] gives true.
            for (Query q: query.bool().should()){
                result |= hasNestedHighlighter(q);
            }
            if(!result){
                for (Query q: query.bool().must()){
                    result |= hasNestedHighlighter(q);
                }
            }
        }

        // Any other query type gives false.
        return result;
    }

    /**
     * copy_to accepts a list of field names or a single name. similarity is applied only for text,
     * keyword and search_as_you_type builders, and other builders ignore that key.
     */
    private static <U extends CorePropertyBase.AbstractBuilder<U>> void addCopyAndSimilarityToProperty(U builder, Map<String, ?> nativeSettings) {
        Object copyTo = nativeSettings.get(COPY_TO);
        if (copyTo != null) {
            if (copyTo instanceof List) {
                // An unchecked cast: list elements are not checked to be strings here.
                builder.copyTo((List<String>) copyTo);
            } else {
                builder.copyTo((String) copyTo);
            }
        }
        if (builder instanceof TextProperty.Builder b) b.similarity((String) nativeSettings.get(SIMILARITY));
        if (builder instanceof KeywordProperty.Builder b) b.similarity((String) nativeSettings.get(SIMILARITY));
        if (builder instanceof SearchAsYouTypeProperty.Builder b) b.similarity((String) nativeSettings.get(SIMILARITY));
    }

    private static <U extends PropertyBase.AbstractBuilder<U>> void addIgnoreAboveAndMetaToProperty(U builder, Map<String, ?> nativeSettings) {
        // ignore_above must be an Integer instance when present; a null value leaves it unset.
        builder.ignoreAbove((Integer) nativeSettings.get(IGNORE_ABOVE));
        Object meta = nativeSettings.get(META);
        if (meta != null) {
            // meta must be a map with string keys and values; the cast is unchecked.
            builder.meta((Map<String, String>) meta);
        }
    }

    /**
     * A null map is replaced by a new empty one. The builder and the wrapper receive the same map
     * reference.
     */
    private static Property buildNestedProperty(Map<String, Property> properties) {
        if (properties == null) properties = new HashMap<>();
        NestedProperty.Builder builder = new NestedProperty.Builder().properties(properties);
        return new GraphDBPropertyWrapper(builder.build(), properties);
    }

    /**
     * Sub-properties go only to the wrapper; the geo_point builder itself is not given them.
     */
    private static Property buildGeopointProperty(Map<String, Property> properties, Boolean store, Map<String, ?> nativeSettings) {
        if (properties == null) properties = new HashMap<>();
        GeoPointProperty.Builder builder = new GeoPointProperty.Builder().ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
        builder.store(store);
        addCopyAndSimilarityToProperty(builder, nativeSettings);
        addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
        builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
        return new GraphDBPropertyWrapper(builder.build(), properties);
    }

    /**
     * Uses empty settings, so "enabled" is left unset.
     */
    private static Property buildObjectProperty(Map<String, Property> properties) {
        return buildObjectProperty(properties, Collections.emptyMap());
    }

    /**
     * A null map is replaced by a new empty one, and "enabled" must be a Boolean when present. The
     * builder and the wrapper receive the same map reference.
     */
    private static Property buildObjectProperty(Map<String, Property> properties, Map<String, ?> nativeSettings) {
        if (properties == null) properties = new HashMap<>();
        ObjectProperty.Builder builder = new ObjectProperty.Builder().properties(properties)
                .enabled((Boolean) nativeSettings.get(ENABLED));
        return new GraphDBPropertyWrapper(builder.build(), properties);
    }
}
