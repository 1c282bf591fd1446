package com.dortemex.polaris.plugin.data.advice;

import org.apache.ibatis.annotations.Select;

/**
 * A mapper as an application writes it; MyBatis parses its statement from the annotation.
 */
interface OrderMapper {

    @Select("select name\n  from orders\n where id = #{id}")
    String selectName(int id);
}
