/*
 * Boots the Spring application and scans every package under de.braretix, so components outside
 * this package also join the context. It adds what the controllers depend on: a system clock bean,
 * Jackson support for Guava collections, and an argument resolver for authorized contexts.
 */
package de.braretix.profile.migration;

import com.fasterxml.jackson.datatype.guava.GuavaModule;

import de.braretix.onx.authorization.common.AuthorizedContextArgumentResolver;

import java.time.Clock;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Starts the profile migration service.
 */
@SpringBootApplication(scanBasePackages = "de.braretix")
public class ProfileMigrationApplication implements WebMvcConfigurer
{
    public static void main(final String[] args)
    {
        SpringApplication.run(ProfileMigrationApplication.class, args);
    }

    /**
     * Exposes a Clock as a bean so components receive time through injection; it uses the JVM's
     * default time zone.
     */
    @Bean
    public Clock clock()
    {
        return Clock.systemDefaultZone();
    }

    /**
     * Lets Jackson read and write Guava collections, such as the field mapping's SetMultimap.
     */
    @Bean
    public GuavaModule guavaModule()
    {
        return new GuavaModule();
    }

    @Override
    public void addArgumentResolvers(final List<HandlerMethodArgumentResolver> resolvers)
    {
        // Spring consults resolvers added here after its built-in ones, for controller parameters
        // they do not handle.
        resolvers.add(new AuthorizedContextArgumentResolver());
    }
}
