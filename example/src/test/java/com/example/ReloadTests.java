/*
 * Every test follows the same loop: change a file the running application loaded, then call await.
 * Await re-runs a condition every 100 ms through holds until it is true or ten seconds pass. The
 * two XML tests share assertUpperCaseAfterRewrite. The class test keeps the SQL unchanged and
 * looks at the loader of the registered type instead. The broken-XML test reads captured standard
 * output for the failure line and then waits for recovery.
 */
package com.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import com.example.mapper.RoleMapper;
import com.example.mapper.TeamMapper;
import com.example.mapper.UserMapper;

import xyz.alvebex.MybatisClassLoader;
import xyz.alvebex.ReloadableConfiguration;

/**
 * Rewrites mapper files in target/classes in place, as a compiler or an editor does, and waits
 * until the running application answers the new SQL. Each test puts the original back.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class ReloadTests {

    /**
     * This path is relative, so the tests must run with the example module as the working
     * directory.
     */
    private static final Path CLASSES = Paths.get("target", "classes");

    private static final Path TEAM_XML = CLASSES.resolve("mapper/TeamMapper.xml");

    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private TeamMapper teamMapper;

    @Test
    void reloadsXmlBesideTheInterface() throws Exception {
        assertUpperCaseAfterRewrite(CLASSES.resolve("com/example/mapper/RoleMapper.xml"), roleMapper::names,
                List.of("admin", "guest"));
    }

    @Test
    void reloadsXmlListedInMapperLocations() throws Exception {
        assertUpperCaseAfterRewrite(TEAM_XML, teamMapper::names, List.of("red", "blue"));
    }

    @Test
    void reloadsRewrittenInterfaceThroughMybatisClassLoader() throws Exception {
        Path file = CLASSES.resolve("com/example/mapper/UserMapper.class");
        // The same bytes are written back, so the file is rewritten on disk while the SQL stays
        // the same.
        Files.write(file, Files.readAllBytes(file));

        ReloadableConfiguration configuration = (ReloadableConfiguration) sqlSessionFactory.getConfiguration();
        await(() -> configuration.knownMapperKeySet().stream().anyMatch(type ->
                type.getName().equals(UserMapper.class.getName())
                        && type.getClassLoader() instanceof MybatisClassLoader));
        // The query must still answer through the interface defined anew.
        await(() -> userMapper.names().equals(List.of("alice", "bob")));
    }

    @Test
    void logsFailedReloadOfBrokenXmlAndLoadsTheNextGoodOne(CapturedOutput output) throws Exception {
        String original = Files.readString(TEAM_XML);
        try {
            // Dropping the closing tag leaves XML that cannot be parsed, so this reload is
            // expected to fail.
            Files.writeString(TEAM_XML, original.replace("</mapper>", ""));
            // The expected line is the mapper's class name followed by the reload-failure message,
            // printed to standard output.
            await(() -> output.getOut().contains(TeamMapper.class.getName() + " 重新加载失败！"));

            // After the failure, a valid rewrite must still be picked up and answered.
            Files.writeString(TEAM_XML, original.replace("select name", "select upper(name)"));
            await(() -> teamMapper.names().equals(List.of("RED", "BLUE")));
        } finally {
            // The finally block restores the saved text even when an await fails, so later tests
            // start from the shipped SQL.
            Files.writeString(TEAM_XML, original);
        }
        // Restoring the file is itself a rewrite, so the test waits for the lower-case rows to
        // return.
        await(() -> teamMapper.names().equals(List.of("red", "blue")));
    }

    private static void assertUpperCaseAfterRewrite(Path file, Supplier<List<String>> names, List<String> expected)
            throws Exception {
        String original = Files.readString(file);
        try {
            Files.writeString(file, original.replace("select name", "select upper(name)"));
            // The upper-case expectation is derived from the lower-case list; for example, [admin,
            // guest] becomes [ADMIN, GUEST].
            await(() -> names.get().equals(expected.stream().map(String::toUpperCase).toList()));
        } finally {
            Files.writeString(file, original);
        }
        // The restored file must reload too, so the test waits again for the plain rows.
        await(() -> names.get().equals(expected));
    }

    /** Polls for at most ten seconds; while a reload runs, a query may fail. */
    private static void await(Callable<Boolean> condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!holds(condition)) {
            // Fails the test once the deadline has passed; the sleep below limits polling to about
            // ten checks a second.
            assertThat(System.currentTimeMillis()).as("waited ten seconds").isLessThan(deadline);
            Thread.sleep(100);
        }
    }

    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            // An exception counts as false, so await keeps polling instead of failing on the first
            // error.
            return false;
        }
    }
}
