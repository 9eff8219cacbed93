/*
 * Builds controller arguments marked with @ParameterObject from bracketed query parameters.
 * supportsParameter selects those parameters. resolveArgument creates an instance and sets each
 * declared field whose parameter is present. addArgumentResolvers registers this same bean with
 * Spring MVC, so every request shares the injected ObjectMapper.
 */
package su.obvaza.ads.application.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.core.util.ReflectionUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.annotations.ParameterObject;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.server.ResponseStatusException;

@Component
@RequiredArgsConstructor
public class ObjectConverter implements HandlerMethodArgumentResolver, WebMvcConfigurer {

  private final ObjectMapper objectMapper;

  @Override
  public boolean supportsParameter(MethodParameter parameter) {
    return parameter.hasParameterAnnotation(ParameterObject.class);
  }

  @SuppressWarnings({"rawtypes", "RedundantSuppression"})
  @Override
  public Object resolveArgument(
      MethodParameter parameter,
      ModelAndViewContainer mavContainer,
      NativeWebRequest webRequest,
      WebDataBinderFactory binderFactory)
      throws Exception {
    final HttpServletRequest servletRequest =
        webRequest.getNativeRequest(HttpServletRequest.class);
    // Requires a no-argument constructor; fields with no matching parameter keep whatever that
    // constructor leaves in them.
    final Object newObject = parameter.getParameterType().getDeclaredConstructor().newInstance();

    final List<Field> topLevelFields = ReflectionUtils.getDeclaredFields(parameter.getParameterType());
    for (Field field : topLevelFields) {
      // Get parameter with name [parameter_name[field_name]]
      // e.g. filter[someField]
      final String parameterName = parameter.getParameterName() + "[" + field.getName() + "]";

      // An absent parameter leaves the field untouched, while a parameter that is present but
      // empty is still converted.
      if (servletRequest.getParameter(parameterName) != null) {
        final Object value;
        // Enum values match a constant's toString ignoring case, e.g. filter[status]=active
        // selects a constant printing ACTIVE; when nothing matches, the request fails with a 400
        // response.
        if (field.getType().isEnum()) {
          value =
              Arrays.stream(field.getType().getEnumConstants())
                  .filter(
                      enumObject ->
                          StringUtils.equalsAnyIgnoreCase(
                          enumObject.toString(), servletRequest.getParameter(parameterName)))
                  .findFirst()
                  .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "Unknown value of " + parameterName));
        } else if (field.getType().isAssignableFrom(String.class)) {
          // Reached for String and for any field type a String can be assigned to, such as Object
          // or CharSequence; the raw text is stored unparsed.
          value = servletRequest.getParameter(parameterName);
        } else {
          // Other types are parsed as JSON text, so filter[limit]=5 yields Integer 5; a parse
          // failure propagates as the Jackson exception.
          value = objectMapper.readValue(servletRequest.getParameter(parameterName), field.getType());
        }
        // Spring Data's setField makes the field accessible, so private fields without setters are
        // filled too.
        org.springframework.data.util.ReflectionUtils.setField(field, newObject, value);
      }
    }

    return newObject;
  }

  @Override
  public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
    resolvers.add(this);
  }
}
