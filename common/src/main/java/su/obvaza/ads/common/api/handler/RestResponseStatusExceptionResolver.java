/*
 * Spring MVC exception resolver that turns a BusinessError into an HTTP 400 reply whose body is
 * the JSON of an HttpError built from the error's code and message. Every other exception goes to
 * the default Spring resolution.
 */
package su.obvaza.ads.common.api.handler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.DefaultHandlerExceptionResolver;

import su.obvaza.ads.common.exception.BusinessError;

public class RestResponseStatusExceptionResolver extends DefaultHandlerExceptionResolver {

    @Override 
    protected ModelAndView doResolveException(
      HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        if (ex instanceof BusinessError) {
            try {
                response.setStatus(HttpStatus.BAD_REQUEST.value());
                response.getWriter().write(new HttpError(((BusinessError) ex).getCode(), ex.getMessage()).json());
            } catch (IOException e) {
                logger.error("", e);
            }

            // An empty ModelAndView tells Spring the exception is handled and no view is rendered;
            // the 400 status stands even if writing the body failed.
            return new ModelAndView();
        } else {    
            return super.doResolveException(request, response, handler, ex);
        }
    }
}
