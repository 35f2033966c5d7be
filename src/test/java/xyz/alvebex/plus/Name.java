package xyz.alvebex.plus;

/** Entity of the test mapper, outside the mapper package that is reloaded. */
public class Name {

    private Long id;

    private String name;
}
