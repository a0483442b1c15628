package cn.dortarex.security.oauth2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.http.HttpMethod;

/**
 * 自定义注解，允许client调用
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface ClientAuthorize {
    /**
     * @return 拥有对应的client_id与client_secret即可,不用校验用户
     */
    String[] value() default {};

    /**
     * @return 对应的http请求方法
     */
    HttpMethod method() default HttpMethod.POST;
}
