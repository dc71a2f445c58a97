/*
 * Parses Filter entities, and after the base deserialization copies seven nested nodes in as raw
 * JSON text. These are order_by, assign_to, senders, priority, contexts, projects and tags. Each
 * setter runs only when its node is present, not JSON null and not empty. Otherwise the Filter
 * keeps whatever the base deserializer gave it.
 */
package im.doit.pro.api.parser;

import com.google.gson.JsonObject;

import im.doit.pro.model.Filter;
import im.doit.pro.utils.StringUtils;

public class FilterParser extends BaseParser<Filter> {
    private static FilterParser filterParser;

    /**
     * Created on the first call and reused after that.
     */
    public static FilterParser getInstance() {
        if (filterParser == null) {
            filterParser = new FilterParser();
        }

        return filterParser;
    }

    @Override
    protected Filter parseItem(JsonObject jsonObj) {
        Filter filter =  super.parseItem(jsonObj);
        // The base parser returns null on failure, and that null is passed through unchanged.
        if (filter == null) {
            return null;
        }
        // getNodeAsString returns the node's JSON text, so an array node [1,2] becomes the string
        // "[1,2]" and a string node keeps its quotes.
        String orderJson = ParserUtil.getInstance().getNodeAsString(jsonObj, "order_by");
        if (StringUtils.isNotEmpty(orderJson)) {
            filter.setJsonOrderBy(orderJson);
        }
        String assignToJson = ParserUtil.getInstance().getNodeAsString(jsonObj, "assign_to");
        if (StringUtils.isNotEmpty(assignToJson)) {
            filter.setJsonAssignTo(assignToJson);
        }
        String sendersJson = ParserUtil.getInstance().getNodeAsString(jsonObj, "senders");
        if (StringUtils.isNotEmpty(sendersJson)) {
            filter.setJsonSenders(sendersJson);
        }
        String pirorityesJson = ParserUtil.getInstance().getNodeAsString(jsonObj, "priority");
        if (StringUtils.isNotEmpty(pirorityesJson)) {
            filter.setJsonPriorityes(pirorityesJson);
        }

        String contextsJson = ParserUtil.getInstance().getNodeAsString(jsonObj, "contexts");
        if (StringUtils.isNotEmpty(contextsJson)) {
            filter.setJsonContexts(contextsJson);
        }
        String projectsJson = ParserUtil.getInstance().getNodeAsString(jsonObj, "projects");
        if (StringUtils.isNotEmpty(projectsJson)) {
            filter.setJsonProjects(projectsJson);
        }
        String tagsJson = ParserUtil.getInstance().getNodeAsString(jsonObj, "tags");
        if (StringUtils.isNotEmpty(tagsJson)) {
            filter.setJsonTags(tagsJson);
        }  
        
        return filter;
    }

}
