package com.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
@MapperScan("com.example.mapper")
public class ExampleApplication {

    /** Prints the line of names at start and again after each line read, until input ends. */
    public static void main(String[] args) throws IOException {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        NameService nameService = context.getBean(NameService.class);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        do {
            try {
                System.out.println(nameService.line());
            } catch (RuntimeException e) {
                // A mapper whose file is broken has no statements until a good write is reloaded.
                System.out.println(e.getMessage());
            }
        } while (input.readLine() != null);
        System.exit(SpringApplication.exit(context));
    }
}
