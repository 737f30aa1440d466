package com.jaltevan.framework.agreement.central.environment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.springframework.boot.env.PropertiesPropertySourceLoader;
import org.springframework.boot.env.PropertySourceLoader;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class PropertiesLoadHelper {

    private PropertySourceLoader propertySourceLoader = new PropertiesPropertySourceLoader();
    private PropertySourceLoader yamlSourceLoader = new YamlPropertySourceLoader();

    private PropertiesLoadHelper() {
    }

    /**
     * The single shared instance, since the constructor is private.
     */
    public static PropertiesLoadHelper INSTANCE = new PropertiesLoadHelper();

    /**
     * load from resource, as properties or yaml depending on the file extension
     *
     * @param fileName file name, used as property source name
     * @param resource resource to load from
     * @return property sources loaded, never empty
     * @throws IOException if the resource cannot be read
     */
    public List<PropertySource<?>> load(String fileName, Resource resource) throws IOException {
        List<PropertySource<?>> propertySources;

        // fileName must contain a '.', or substring(-1) throws. The match is case-insensitive;
        // every extension other than .properties, including .xml, goes to the YAML loader.
        String expression = fileName.substring(fileName.lastIndexOf(SeparateConst.DOT));
        if (SeparateConst.PROPERTIES_EXPRESSION.equalsIgnoreCase(expression)) {
            propertySources = propertySourceLoader.load(fileName, resource);
        } else {
            propertySources = yamlSourceLoader.load(fileName, resource);
        }

        // if method propertySourceLoader.load(..) return null,
        // make a empty object as the return result,  for avoiding null point exception
        if (propertySources == null || propertySources.isEmpty()) {
            // An empty file yields one empty source named after the file, so callers can safely
            // take get(0).
            PropertySource<?> propertiesPropertySource = new PropertiesPropertySource(fileName, new Properties());
            propertySources = Collections.singletonList(propertiesPropertySource);
        }
        return propertySources;
    }

    /***
     * load from file
     * @param file file to load from
     * @return properties loaded from file.
     * @throws IOException if the file cannot be read
     */
    public List<PropertySource<?>> loadProperties(File file) throws IOException {
        FileSystemResource resource = new FileSystemResource(file);
        // A missing file gives IllegalArgumentException rather than IOException.
        if (!resource.exists()) {
            throw new IllegalArgumentException(String.format("fetch config file [%s] error.", resource.getFilename()));
        }
        // The file name serves as both the source name and the extension check.
        return this.load(file.getName(), resource);
    }
}
