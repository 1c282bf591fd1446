package com.dortemex.polaris.context.tags;

import java.util.List;
import java.util.Map;

public interface Tags<T> {

    /**
     * @return 获取允许透传的tag keys
     */
    List<String> passthoughIncludeKeys();

    /**
     * @return 获取不允许透传的tag keys
     */
    List<String> passthoughExcludeKeys();

    /**
     * @param tags
     * @return 比较 需要透传的标记 和 不需要透传的标记, 过滤
     */
    Map<String, Object> stopPassThroughTags(Map<String, Object> tags);

    /**
     * Reads tags from a carrier of type T; injectTags writes them back and returns a T.
     */
    Map<String, Object> extractTags(T carrier);

    T injectTags(T carrier, Map<String, Object> passtroughTags);


}
