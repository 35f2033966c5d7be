package xyz.alvebex.plus.mapper;

import org.apache.ibatis.annotations.Select;

/** Its name starts with NameMapper's, as an extended variant of a mapper often does. */
public interface NameMapperExt {

    @Select("select count(*) from name")
    int count();
}
