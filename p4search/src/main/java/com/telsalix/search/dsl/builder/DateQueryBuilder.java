package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.dsl.TermQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DateQueryBuilder is responsible for constructing queries based on date ranges.
 * It implements the TermQuery interface and extends the DefaultQueryBuilder class.
 */
public class DateQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(DateQueryBuilder.class);

    /**
     * Default constructor for DateQueryBuilder.
     */
    public DateQueryBuilder() {
    }

    /**
     * Builds the query based on the date terms.
     * @return the constructed TermQuery
     */
    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().date().start.getText());

        queryBuilder(getTerms().term().date());

        return this;
    }

    /**
     * Constructs the date query based on the provided date context.
     * @param dateContext the context containing date range information
     */
    private void queryBuilder(QueryParser.DateContext dateContext) {

        ParserRuleContext fromContext = dateContext.fromDate();
        ParserRuleContext toContext = dateContext.toDate();

        String from = dateToEpoch(fromContext);
        String to = dateToEpoch(toContext);

        // Construct the range query
        Query dateQuery = QueryBuilders.range(r -> r.term(t -> {
            // An empty bound means no date was given on that side, so the range stays open there.
            if (!from.isEmpty()) t.from(from);
            if (!to.isEmpty()) t.to(to);
            t.field("date");
            return t;
        }));

        // Add the query to the main query
        addQuery(dateQuery);
    }

    /**
     * Converts the date string to epoch time.
     * @param dateContext the context containing the date string
     * @return the epoch time as a string, or an empty string if no date is given
     */
    private String dateToEpoch(ParserRuleContext dateContext) {

        // A missing context means this side of the range was not given.
        if (dateContext == null) return "";

        String dateStr = dateContext.getText();
        if (StringUtils.isEmpty(dateStr)) return "";

        // relative words, e.g. the default query "+date: pastMonth"
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // Relative words are matched in any case and computed back from the current UTC time. For
        // example, pastWeek is now minus seven days, in milliseconds.
        switch (dateStr.toLowerCase()) {
            case "pastday": return String.valueOf(now.minusDays(1).toInstant().toEpochMilli());
            case "pastweek": return String.valueOf(now.minusWeeks(1).toInstant().toEpochMilli());
            case "pastmonth": return String.valueOf(now.minusMonths(1).toInstant().toEpochMilli());
            case "pastyear": return String.valueOf(now.minusYears(1).toInstant().toEpochMilli());
        }

        String pattern;
        // A colon marks a time-of-day part after the date.
        if (dateStr.contains(":"))
            pattern = "yyyy/MM/dd:HH:mm:ss";
        else
            pattern = "yyyy/MM/dd";

        try {
            // A new formatter per call, because SimpleDateFormat is not thread-safe. It is lenient
            // by default, so an out-of-range month or day rolls over instead of failing.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Parsing in GMT gives the same epoch for the same text whatever the server's zone.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = format.parse(dateStr);
            return String.valueOf(date.getTime());
        } catch (ParseException e) {
            LOGGER.error("Unable to parse date: " + dateStr);
            // An unparseable date aborts building the whole query with an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
