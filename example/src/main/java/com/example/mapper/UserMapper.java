package com.example.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Select;

/** SQL in an annotation, no XML. */
public interface UserMapper {

    @Select("select name from users order by id")
    List<String> names();
}
