package com.example.mapper;

import java.util.List;

/** SQL in mapper/TeamMapper.xml, listed by mybatis.mapper-locations. */
public interface TeamMapper {

    List<String> names();
}
