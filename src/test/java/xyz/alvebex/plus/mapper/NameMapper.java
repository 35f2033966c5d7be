/*
 * A test mapper that combines inherited BaseMapper statements with one annotated query, so a
 * reload must restore both kinds.
 */
package xyz.alvebex.plus.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Select;

import xyz.alvebex.plus.Name;

public interface NameMapper extends BaseMapper<Name> {

    @Select("select name from name order by id")
    List<String> names();
}
